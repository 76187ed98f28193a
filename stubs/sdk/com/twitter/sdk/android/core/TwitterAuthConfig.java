// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.TwitterAuthConfig, written for
// this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * The application's consumer key and secret.
 */
public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    /**
     * Accepts null key or secret; Twitter Kit's constructor throws IllegalArgumentException.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
