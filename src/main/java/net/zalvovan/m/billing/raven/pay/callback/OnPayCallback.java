/*
 * Receives a payment result and an optional payload string.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
    public void onPay(IAPResult result, String payLoad);

}
