/*
 * Stand-in for the Kakao SDK type com.kakao.auth.KakaoSDK,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

/**
 * Holds the adapter the app initialized the SDK with; it can be initialized once per process.
 */
public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static synchronized void init(KakaoAdapter adapter) {
        if (KakaoSDK.adapter != null) {
            throw new AlreadyInitializedException();
        }
        KakaoSDK.adapter = adapter;
    }

    public static class AlreadyInitializedException extends RuntimeException {
        public AlreadyInitializedException() {
            super("KakaoSDK is already initialized.");
        }
    }
}
