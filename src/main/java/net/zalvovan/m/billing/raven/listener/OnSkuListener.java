package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

/**
 * <h1>OnSkuListener</h1>
 * Result of IAP.skuList with the SKUs that were found.
 */
public interface OnSkuListener {
    /**
     * Requested SKUs the store did not find are absent from skus.
     */
    void onSkuList(IAPResult result, List<IAPSku> skus);
}
