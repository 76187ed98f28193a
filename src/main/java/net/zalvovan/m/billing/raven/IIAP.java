package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

/**
 * <h1>IIAP</h1>
 * IAP interface
 */
public interface IIAP {

    /**
     * call getIapSdkVersion implement class overide
     *
     * @return String
     */
    String getIapSdkVersion();

    /**
     * call getStoreType implement class overide
     *
     * @return String
     */
    String getStoreType();

    /**
     * call getRemainTransactions implement class overide
     *
     * @param context Context
     * @param listener OnGetRemainTransactionsListener
     */
    void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

    /**
     * call purchase implement class overide
     *
     * @param activity Activity
     * @param transactionId long
     * @param productId String
     * @param listener OnPurchaseListener
     */
    void purchase(Activity activity, long transactionId, final String productId, OnPurchaseListener listener);

    /**
     * call purchase implement class overide
     *
     * @param activity Activity
     * @param itemData String
     * @param transactionId long
     * @param listener OnPurchaseListener
     */
    void purchase(Activity activity, String itemData, long transactionId, OnPurchaseListener listener);

    /**
     * call consumeItems implement class overide
     *
     * @param context Context
     * @param list List
     * @param listener OnConsumeItemsListener
     */
    void consumeItems(Context context, List<Purchase> list, OnConsumeItemsListener listener);
}
