/*
 * Callback that receives the single result of an anti-fraud check.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * <h1>OnFraudListener</h1>
 * Result of IAP.antiFraud.
 */
public interface OnFraudListener {
    void onFraud(IAPResult result);
}
