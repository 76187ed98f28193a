// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.Result, written for this project
// so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * The data of a successful Twitter call.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{data=" + data + "}";
    }
}
