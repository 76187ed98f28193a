/*
 * Stand-in for the Kakao SDK type com.kakao.usermgmt.callback.UnLinkResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;

/**
 * Answer of an unlink request; success carries the unlinked user's ID.
 */
public abstract class UnLinkResponseCallback {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onSuccess(Long result);
}
