/*
 * Callback that receives the single result of a consume-items request.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * <h1>OnConsumeItemsListener</h1>
 * Result of IAP.consumeItems.
 */
public interface OnConsumeItemsListener {
    void onConsumeItems(IAPResult result);
}
