/*
 * Stand-in for the Kakao SDK type com.kakao.usermgmt.callback.LogoutResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.usermgmt.callback;

/**
 * Told when a logout has closed the session.
 */
public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
