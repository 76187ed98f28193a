/*
 * Stand-in for the Kakao SDK type com.kakao.api.KakaoResponseHandler, written for this project so
 * its code can run. It is not the real SDK.
 */
package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

/**
 * Receives the outcome of one request of the old SDK's Kakao: onStart when the request starts,
 * then onComplete or onError, posted on the main looper of the handler's context.
 */
public abstract class KakaoResponseHandler {
    private static final String TAG = "KakaoResponseHandler";

    private final Handler handler;

    public KakaoResponseHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Called on the caller's thread when a request starts, before its answer.
     */
    protected void onStart() {
        Log.v(TAG, "request started");
    }

    protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

    void complete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
        handler.post(() -> onComplete(httpStatus, kakaoStatus, result));
    }

    void error(final int httpStatus, final int kakaoStatus, final JSONObject result) {
        handler.post(() -> onError(httpStatus, kakaoStatus, result));
    }
}
