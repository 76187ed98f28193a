// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.TwitterAuthToken, written for
// this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * The OAuth token of a session.
 */
public class TwitterAuthToken {
    public final String token;

    /**
     * Twitter Kit's token also carries a secret.
     */
    public TwitterAuthToken(String token) {
        this.token = token;
    }
}
