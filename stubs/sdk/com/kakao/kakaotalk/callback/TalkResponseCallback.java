/*
 * Stand-in for the Kakao SDK type com.kakao.kakaotalk.callback.TalkResponseCallback,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.kakaotalk.callback;

import com.kakao.network.ErrorResult;

/**
 * Answer of a KakaoTalk message request.
 */
public abstract class TalkResponseCallback<T> {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotKakaoTalkUser();

    public abstract void onNotSignedUp();

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
