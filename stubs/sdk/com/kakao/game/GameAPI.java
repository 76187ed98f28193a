/*
 * Stand-in for the Kakao SDK type com.kakao.game.GameAPI,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.game;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The game requests of the newer SDK. It contacts no server: it answers from the one account that
 * setAccount gave it, while Session is open. Answers are posted on the main looper.
 */
public class GameAPI {
    private static final String TAG = "GameAPI";

    private static final int BAD_RECEIVER = -400;
    private static final int SESSION_CLOSED = -401;
    private static final int NOT_SIGNED_UP = -402;

    private static UserProfile me;
    private static boolean signedUp;
    private static boolean kakaoTalkUser = true;
    private static List<FriendInfo> registeredFriends = new ArrayList<FriendInfo>();
    private static List<FriendInfo> invitableFriends = new ArrayList<FriendInfo>();

    /**
     * Gives the stand-in the Kakao account it answers from: the user, whether the user has signed
     * up to the app, the friends who use the app and those who can be invited. A null me leaves no
     * account, so every request answers as with a closed session. The user is a KakaoTalk user.
     * The session is closed.
     */
    public static void setAccount(UserProfile me, boolean signedUp, List<FriendInfo> registeredFriends, List<FriendInfo> invitableFriends) {
        GameAPI.me = me;
        GameAPI.signedUp = signedUp;
        GameAPI.kakaoTalkUser = true;
        GameAPI.registeredFriends = registeredFriends != null ? new ArrayList<FriendInfo>(registeredFriends) : new ArrayList<FriendInfo>();
        GameAPI.invitableFriends = invitableFriends != null ? new ArrayList<FriendInfo>(invitableFriends) : new ArrayList<FriendInfo>();
        Session.getCurrentSession().close();
    }

    /**
     * Whether the account's user has KakaoTalk; messages from a user without it are refused.
     */
    public static void setKakaoTalkUser(boolean kakaoTalkUser) {
        GameAPI.kakaoTalkUser = kakaoTalkUser;
    }

    public static void requestMe(final MeResponseCallback callback) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onSessionClosed(error));
        } else if (!signedUp) {
            post(() -> callback.onNotSignedUp());
        } else {
            final UserProfile profile = me;
            post(() -> callback.onSuccess(profile));
        }
    }

    /**
     * Signs the user up to the app; the properties are not kept by the stand-in.
     */
    public static void requestSignUp(final ApiResponseCallback<Long> callback, Map<String, String> properties) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onSessionClosed(error));
        } else {
            signedUp = true;
            final long id = me.getId();
            post(() -> callback.onSuccess(id));
        }
    }

    public static void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        post(() -> callback.onCompleteLogout());
    }

    /**
     * Takes the user out of the app: not signed up any more, and the session is closed.
     */
    public static void requestUnlink(final UnLinkResponseCallback callback) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onSessionClosed(error));
        } else if (!signedUp) {
            post(() -> callback.onNotSignedUp());
        } else {
            signedUp = false;
            Session.getCurrentSession().close();
            final long id = me.getId();
            post(() -> callback.onSuccess(id));
        }
    }

    public static void requestRegisteredFriends(ResponseCallback<FriendsResponse> callback, RegisteredFriendContext context) {
        answerFriends(callback, registeredFriends, context.offset, context.limit);
    }

    public static void requestInvitableFriends(ResponseCallback<FriendsResponse> callback, InvitableFriendContext context) {
        answerFriends(callback, invitableFriends, context.offset, context.limit);
    }

    public static void requestSendGameMessage(TalkResponseCallback<Boolean> callback, FriendInfo friendInfo, String templateId, Map<String, String> args) {
        sendMessage(callback, friendInfo, registeredFriends, "game message " + templateId + " " + args);
    }

    public static void requestSendImageMessage(TalkResponseCallback<Boolean> callback, FriendInfo friendInfo, String templateId, Map<String, String> args, Bitmap image) {
        sendMessage(callback, friendInfo, registeredFriends, "image message " + templateId + " " + args
                + " image " + image.getWidth() + "x" + image.getHeight());
    }

    public static void requestSendInviteMessage(TalkResponseCallback<Boolean> callback, FriendInfo friendInfo, String templateId, Map<String, String> args) {
        sendMessage(callback, friendInfo, invitableFriends, "invite message " + templateId + " " + args);
    }

    public static void requestPostStory(final ResponseCallback<Boolean> callback, String templateId, String content) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onFailure(error));
        } else if (!signedUp) {
            final ErrorResult error = notSignedUpError();
            post(() -> callback.onFailure(error));
        } else {
            // Only logged in this stub; the Kakao SDK sends the story request to its server.
            Log.i(TAG, "story " + templateId + " " + content);
            post(() -> callback.onSuccess(Boolean.TRUE));
        }
    }

    private static void answerFriends(final ResponseCallback<FriendsResponse> callback, List<FriendInfo> friends, int offset, int limit) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onFailure(error));
        } else if (!signedUp) {
            final ErrorResult error = notSignedUpError();
            post(() -> callback.onFailure(error));
        } else {
            int from = Math.min(offset, friends.size());
            int to = Math.min(from + limit, friends.size());
            final FriendsResponse response = new FriendsResponse(new ArrayList<FriendInfo>(friends.subList(from, to)));
            post(() -> callback.onSuccess(response));
        }
    }

    /**
     * Sends to a friend of the given list who takes messages.
     */
    private static void sendMessage(final TalkResponseCallback<Boolean> callback, FriendInfo friendInfo, List<FriendInfo> receivers, String message) {
        if (isClosed()) {
            final ErrorResult error = closedError();
            post(() -> callback.onSessionClosed(error));
        } else if (!signedUp) {
            post(() -> callback.onNotSignedUp());
        } else if (!kakaoTalkUser) {
            post(() -> callback.onNotKakaoTalkUser());
        } else if (!contains(receivers, friendInfo)) {
            final ErrorResult error = new ErrorResult(BAD_RECEIVER, "The receiver " + friendInfo.getId() + " cannot get this message.");
            post(() -> callback.onFailure(error));
        } else if (!friendInfo.isAllowedMsg()) {
            final ErrorResult error = new ErrorResult(BAD_RECEIVER, "The receiver " + friendInfo.getId() + " blocks messages.");
            post(() -> callback.onFailure(error));
        } else {
            // Only logged in this stub; the Kakao SDK sends the message request to its server.
            Log.i(TAG, message + " to " + friendInfo.getId());
            post(() -> callback.onSuccess(Boolean.TRUE));
        }
    }

    private static boolean contains(List<FriendInfo> friends, FriendInfo friendInfo) {
        for (FriendInfo friend : friends) {
            if (friend.getId() == friendInfo.getId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClosed() {
        return me == null || Session.getCurrentSession().getAccessToken() == null;
    }

    private static ErrorResult closedError() {
        return new ErrorResult(SESSION_CLOSED, "The session is closed.");
    }

    private static ErrorResult notSignedUpError() {
        return new ErrorResult(NOT_SIGNED_UP, "The user has not signed up to the app.");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
