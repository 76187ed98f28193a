package net.zalvovan.m.billing.raven.helper;

/**
 * Events of a WvHelper: set-up done, page loaded (finish), page load failed (error).
 */
public interface WvHelperListener {
    void onInitialize(WvHelperResponse response, String message);

    /**
     * WvHelper does not call this; only finish and error come from page loads.
     */
    void onPaymentComplete(WvHelperResponse response, String message);

    void onPaymentError(WvHelperResponse response, String message);

    /**
     * message is the URL of the finished page.
     */
    void onPaymentFinish(WvHelperResponse response, String message);

    /**
     * Response code (0 for success, else the WebViewClient error code) and its description.
     */
    public static class WvHelperResponse {
        private int response;
        private String message;

        public WvHelperResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }
}
