/*
 * Stand-in for the Kakao SDK type com.kakao.auth.Session,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's Kakao login session. open signs in at once (the stand-in shows no login screen) and
 * tells the callbacks on the main looper; it is open while it holds tokens.
 */
public class Session {
    private static final Session currentSession = new Session();

    private static boolean cancelNextOpen;

    private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
    private String accessToken;
    private String refreshToken;

    public static Session getCurrentSession() {
        return currentSession;
    }

    /**
     * Makes the next open fail as if the user cancelled the login.
     */
    public static void cancelNextOpen() {
        cancelNextOpen = true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void addCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void open(AuthType authType, Activity activity) {
        final boolean canceled = cancelNextOpen;
        cancelNextOpen = false;
        if (!canceled) {
            accessToken = "access-" + UUID.randomUUID();
            refreshToken = "refresh-" + UUID.randomUUID();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ISessionCallback> current;
            synchronized (callbacks) {
                current = new ArrayList<ISessionCallback>(callbacks);
            }
            for (ISessionCallback callback : current) {
                if (canceled) {
                    callback.onSessionOpenFailed(new KakaoException(KakaoException.ErrorType.CANCELED_OPERATION, "The user cancelled the login."));
                } else {
                    callback.onSessionOpened();
                }
            }
        });
    }

    /**
     * The stand-in's open starts no login activity, so no activity result is its own: it handles
     * none and answers false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Closes the session: the tokens are dropped.
     */
    public void close() {
        accessToken = null;
        refreshToken = null;
    }
}
