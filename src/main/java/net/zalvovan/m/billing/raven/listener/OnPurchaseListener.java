package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * <h1>OnPurchaseListener</h1>
 * Result of IAP.purchase; purchase is null when the purchase failed.
 */
public interface OnPurchaseListener {
    /**
     * Check result first; purchase is null on failure.
     */
    void onPurchase(IAPResult result, Purchase purchase);
}
