/*
 * Stand-in for the Kakao SDK type com.kakao.network.callback.ResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

/**
 * Answer of a request that either succeeds or fails.
 */
public abstract class ResponseCallback<T> {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
