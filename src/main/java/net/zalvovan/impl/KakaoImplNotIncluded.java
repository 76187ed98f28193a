/*
 * Stands in for the Kakao backend when its SDK is absent. Every listener-based method answers at
 * once, on the caller's thread, with a Result of code 196611 and a message saying the SDK is not
 * included, and does nothing when the listener is null. Plain queries answer false or null,
 * onActivityResult ignores its input, and getInstance hands out one shared instance.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Map;

import net.zalvovan.Kakao;
import net.zalvovan.Result;

public class KakaoImplNotIncluded implements KakaoImpl {

    @Override
    public boolean initialize(Activity activity) {
        // False tells the caller setup failed, so no later call here reaches a real SDK.
        return false;
    }

    @Override
    public void signIn(Activity activity, SignInCallback signInCallback) {
        if (signInCallback != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            signInCallback.onSignIn(result, null);
        }
    }

    @Override
    public void persistedSignIn(Context context, SignInCallback signInCallback) {
        if (signInCallback != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            signInCallback.onSignIn(result, null);
        }
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public void signOut(Context context, SignOutListener signOutCallback) {
        if (signOutCallback != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            signOutCallback.onSignOut(result);
        }
    }

    @Override
    public void requestMyProfile(Context context, Kakao.RequestMyProfileListener requestMyProfileListener) {
        if (requestMyProfileListener != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            // The failure comes with an empty KakaoProfile rather than null, so the listener can
            // read its fields without a null check.
            requestMyProfileListener.onReceived(result, new Kakao.KakaoProfile());
        }
    }

    @Override
    public void requestFriends(Context context, Kakao.RequestFriendsListener requestFriendsListener) {
        if (requestFriendsListener != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            // Both lists are fresh empty ArrayLists on each call, so a listener may modify them.
            requestFriendsListener.onReceived(result, new ArrayList<>(), new ArrayList<>());
        }
    }

    @Override
    public void postStory(Activity activity, Bitmap imageBitmap, String message, String executeUrl, Kakao.PostStoryListener postStoryListener) {
        if (postStoryListener != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            postStoryListener.onPost(result);
        }
    }

    @Override
    public void unregister(Context context, Kakao.UnregisterListener unregisterCallback) {
        if (unregisterCallback != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            unregisterCallback.onUnregister(result);
        }
    }

    @Override
    public void sendMessage(Context context, Kakao.KakaoProfile receiver, String templateId, Bitmap imageBitmap, String executeUrl, Map<String, String> executionParams, Kakao.SendMessageListener sendMessageCallback) {
        if (sendMessageCallback != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            sendMessageCallback.onSend(result);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns the single instance that KakaoImplHolder creates on first use.
     */
    public static KakaoImplNotIncluded getInstance() {
        return KakaoImplHolder.instance;
    }

    /**
     * This template-based variant answers exactly like the bitmap variant.
     */
    @Override
    public void postStory(String templateID, String message, Kakao.PostStoryListener postStoryListener) {
        if (postStoryListener != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            postStoryListener.onPost(result);
        }
    }

    @Override
    public Map<String, String> getChannelInfos() {
        // Callers get null, not an empty map, and must check before reading.
        return null;
    }

    /**
     * Holder-class idiom: the JVM initializes this class, and so builds the instance, once, on the
     * first getInstance call, with no explicit locking.
     */
    private static class KakaoImplHolder {
        static final KakaoImplNotIncluded instance = new KakaoImplNotIncluded();
    }
}
