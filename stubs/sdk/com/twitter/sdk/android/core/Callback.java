// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.Callback, written for this
// project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * Receives the answer of an asynchronous Twitter call.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
