/*
 * Stand-in for the Kakao SDK type com.kakao.auth.ApiResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

import com.kakao.network.ErrorResult;

/**
 * Answer of a request that needs an open session and a signed-up user.
 */
public abstract class ApiResponseCallback<T> {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
