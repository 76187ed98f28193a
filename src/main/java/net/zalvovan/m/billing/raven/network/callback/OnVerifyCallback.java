package net.zalvovan.m.billing.raven.network.callback;

/**
 * Result of verifying purchases with the billing proxy: the reply's result code (-999 when there
 * is no usable reply) and the reply body.
 */
public interface OnVerifyCallback {
    /**
     * Network posts this on the main thread; response may be null.
     */
    public void onVerify(int resultCode, String response);
}
