/*
 * Stand-in for the Kakao SDK type com.kakao.auth.ISessionCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

/**
 * Told on the main looper when Session.open has opened the session or failed to.
 */
public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
