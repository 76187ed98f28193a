package net.zalvovan.m.billing.raven.network.callback;

/**
 * Result of registering a transaction with the billing proxy: the result code (0 on success) and
 * the reply body.
 */
public interface OnRegistCallback {
    /**
     * 0 means success; any other code is a failure.
     */
    public void onRegist(int resultCode, String response);
}
