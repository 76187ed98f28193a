// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.TwitterException, written for
// this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * The failure given to Callback.failure.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
