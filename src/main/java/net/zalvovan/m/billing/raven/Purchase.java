package net.zalvovan.m.billing.raven;

import org.json.JSONException;

/**
 * <h1>Purchase</h1>
 * One purchase made in a store, as kept in storage, logged and sent for verification.
 */
public interface Purchase {

    String getStoreType();

    String getApplicationId();

    /**
     * The one field PurchaseImpl requires when reading JSON back; the market's own ID is kept
     * separately.
     */
    long getTransactionId();

    String getProductId();

    String getPackageName();

    /**
     * First store string of the purchase, kept as the store gave it.
     */
    String getSignature();

    /**
     * Second store string of the purchase (the receipt), kept as the store gave it.
     */
    String getReceiptData();

    String getTransactionIdOnMarket();

    /**
     * In millionths of the currency unit: 1.99 in currency "USD" is 1990000.
     */
    long getAmountMicrosOnMarket();

    String getCurrencyCodeOnMarket();

    String getAdid();

    String getPlatformId();

    String getSdkVersion();

    /**
     * The purchase as JSON text, with the keys of IAPConsts.
     *
     * @return String
     */
    String toJSONString() throws JSONException;
}
