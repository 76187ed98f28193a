/*
 * Stand-in for the Kakao SDK type com.kakao.usermgmt.callback.MeResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

/**
 * Answer of a request for the signed-in user's profile.
 */
public abstract class MeResponseCallback {
    public abstract void onSuccess(UserProfile userProfile);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();
}
