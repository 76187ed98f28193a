/*
 * Stand-in for the Kakao SDK type com.kakao.api.Kakao (the old SDK), written for this project so
 * its code can run. It is not the real SDK.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.api.story.BasePostStoryActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The old SDK's entry point. It contacts no server: it answers from the one account that
 * setAccount gave it. Profiles are JSON objects with "user_id", "nickname", "profile_image_url",
 * "hashed_talk_user_id", "message_blocked" and "supported_device". A request calls the handler's
 * onStart at once and its onComplete (HTTP status 200, Kakao status 0) or onError later, on the
 * main looper.
 */
public class Kakao {
    private static final String TAG = "Kakao";

    private static final int LOGIN_REQUEST_CODE = 17797;

    private static JSONObject account;
    private static JSONArray appFriends = new JSONArray();
    private static JSONArray friends = new JSONArray();
    private static boolean cancelNextLogin;

    private final String clientId;
    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;

    /**
     * Told whenever the tokens change through a login (the new pair) or a logout or unregister
     * (two nulls).
     */
    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    /**
     * The stand-in signs in without a server, so of the app's settings it keeps only the client
     * ID, which the tokens it makes start with.
     */
    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
        this.clientId = clientId;
    }

    /**
     * Gives the stand-in the Kakao account it answers from: me is the user's profile, appFriends
     * the friends who use this app and friends the others. A null me leaves no account, so logins
     * fail. A pending cancelNextLogin is dropped.
     */
    public static void setAccount(JSONObject me, JSONArray appFriends, JSONArray friends) {
        Kakao.account = me;
        Kakao.appFriends = appFriends != null ? appFriends : new JSONArray();
        Kakao.friends = friends != null ? friends : new JSONArray();
        Kakao.cancelNextLogin = false;
    }

    /**
     * Makes the next login or authorize end as if the user cancelled it.
     */
    public static void cancelNextLogin() {
        cancelNextLogin = true;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        this.tokenListener = listener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public boolean hasTokens() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    /**
     * Signs the account in; the stand-in shows no login screen.
     */
    public void login(Activity activity, KakaoResponseHandler handler) {
        signIn(handler);
    }

    public void authorize(KakaoResponseHandler handler) {
        signIn(handler);
    }

    /**
     * Finishes a login that went through an activity (request code 17797): a cancelled result
     * answers onError, any other result signs the account in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onStart();
            handler.error(0, -1, message("The user cancelled the login."));
        } else {
            signIn(handler);
        }
    }

    public void logout(KakaoResponseHandler handler) {
        handler.onStart();
        clearTokens();
        handler.complete(200, 0, new JSONObject());
    }

    public void unregister(KakaoResponseHandler handler) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        clearTokens();
        handler.complete(200, 0, new JSONObject());
    }

    /**
     * Answers the user's profile.
     */
    public void localUser(KakaoResponseHandler handler) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        handler.complete(200, 0, copy(account));
    }

    /**
     * Answers {"app_friends_info": [...], "friends_info": [...]}.
     */
    public void friends(KakaoResponseHandler handler) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("app_friends_info", new JSONArray(appFriends.toString()));
            result.put("friends_info", new JSONArray(friends.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.complete(200, 0, result);
    }

    /**
     * Sends a link message to a friend of the account (app friend or not) who does not block
     * messages.
     */
    public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, Map<String, Object> metaInfo) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        JSONObject receiver = findFriend(receiverId);
        if (receiver == null) {
            handler.error(400, -400, message("The receiver " + receiverId + " is not a friend."));
        } else if (receiver.optBoolean("message_blocked", false)) {
            handler.error(400, -400, message("The receiver " + receiverId + " blocks messages."));
        } else {
            Log.i(TAG, "link message " + templateId + " to " + receiverId + " " + metaInfo);
            handler.complete(200, 0, new JSONObject());
        }
    }

    /**
     * Starts activityClass (a BasePostStoryActivity) with the bitmap and the message. The handler
     * only hears of a failure to start it; the activity reports the post itself.
     */
    public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<?> activityClass, Bitmap bitmap, String message) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(BasePostStoryActivity.EXTRA_BITMAP, bitmap);
        intent.putExtra(BasePostStoryActivity.EXTRA_MESSAGE, message);
        activity.startActivity(intent);
    }

    /**
     * Posts a story; the answer holds the new post's "id".
     */
    public void postStory(KakaoResponseHandler handler, String content, String mediaPath, boolean permission, ArrayList<Map<String, String>> metaInfo) {
        handler.onStart();
        if (!isSignedIn()) {
            notSignedIn(handler);
            return;
        }
        Log.i(TAG, "story " + content + " " + mediaPath + " public=" + permission + " " + metaInfo);
        JSONObject result = new JSONObject();
        try {
            result.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.complete(200, 0, result);
    }

    private void signIn(KakaoResponseHandler handler) {
        handler.onStart();
        if (cancelNextLogin) {
            cancelNextLogin = false;
            handler.error(0, -1, message("The user cancelled the login."));
            return;
        }
        if (account == null) {
            handler.error(401, -401, message("No Kakao account is signed in on this device."));
            return;
        }
        accessToken = clientId + "-access-" + UUID.randomUUID();
        refreshToken = clientId + "-refresh-" + UUID.randomUUID();
        if (tokenListener != null) {
            tokenListener.onSetTokens(accessToken, refreshToken);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("access_token", accessToken);
            result.put("refresh_token", refreshToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.complete(200, 0, result);
    }

    private boolean isSignedIn() {
        return account != null && hasTokens();
    }

    private void clearTokens() {
        accessToken = null;
        refreshToken = null;
        if (tokenListener != null) {
            tokenListener.onSetTokens(null, null);
        }
    }

    private static void notSignedIn(KakaoResponseHandler handler) {
        handler.error(401, -401, message("Not signed in."));
    }

    private static JSONObject findFriend(String userId) {
        for (JSONArray list : new JSONArray[] {appFriends, friends}) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject friend = list.optJSONObject(i);
                if (friend != null && Long.toString(friend.optLong("user_id")).equals(userId)) {
                    return friend;
                }
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
