/*
 * Declares the Kakao operations the rest of the program calls: initialization, interactive and
 * persisted sign-in, token lookup, sign-out, profile and friend queries, story posts, messages,
 * unregistering, activity-result forwarding and channel info. Outcomes arrive through listeners
 * carrying a Result rather than through return values.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;

import net.zalvovan.Kakao;
import net.zalvovan.Result;

public interface KakaoImpl {
    boolean initialize(Activity activity);

    void signIn(Activity activity, SignInCallback signInCallback);

    void persistedSignIn(Context context, SignInCallback signInCallback);

    String getAccessToken();

    void signOut(Context context, SignOutListener signOutListener);

    void requestMyProfile(Context context, Kakao.RequestMyProfileListener requestMyProfileListener);

    void requestFriends(Context context, Kakao.RequestFriendsListener requestFriendsListener);

    void postStory(Activity activity, Bitmap imageBitmap, String message, String executeUrl, Kakao.PostStoryListener postStoryListener);

    void postStory(String templateID, String content, Kakao.PostStoryListener postStoryListener);

    void unregister(Context context, Kakao.UnregisterListener unregisterListener);

    void sendMessage(Context context, Kakao.KakaoProfile receiver, String templateID, Bitmap imageBitmap, String executeUrl, Map<String, String> executionParams, Kakao.SendMessageListener sendMessageListener);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Receives the sign-in outcome together with the access token; the not-included implementation
     * always passes a null token.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String token);
    }

    public interface SignOutListener extends Kakao.ResponseListener {
        void onSignOut(Result result);
    }

    /**
     * Returns channel details as string pairs; the not-included implementation returns null rather
     * than an empty map.
     */
    Map<String, String> getChannelInfos();
}
