/*
 * Stand-in for the Kakao SDK type com.kakao.auth.KakaoAdapter,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

/**
 * The app's side of the SDK, given to KakaoSDK.init.
 */
public abstract class KakaoAdapter {
    public abstract IApplicationConfig getApplicationConfig();
}
