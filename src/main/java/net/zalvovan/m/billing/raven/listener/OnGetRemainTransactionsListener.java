package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * <h1>OnGetRemainTransactionsListener</h1>
 * Result of IAP.getRemainTransactions; purchases may be null when the store holds none.
 */
public interface OnGetRemainTransactionsListener {
    /**
     * Check purchases for null before iterating; an empty store may give null, not an empty list.
     */
    void onGetRemainTransactions(IAPResult result, List<Purchase> purchases);
}
