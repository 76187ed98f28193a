/*
 * Wraps the version 1 Kakao SDK behind the KakaoImpl interface, and converts every SDK or server
 * reply into a Result handed to a caller's listener. A single instance, reached through
 * getInstance, holds the SDK object, the stored tokens, and state shared between calls: the
 * pending sign-in callback, the last message receiver and URL, and the post-story inputs.
 * initialize must succeed first, because it builds the SDK object, the login handler and the token
 * store that the other methods use. Most SDK calls are posted to an activity's UI thread. Replies
 * for message, story, unregister and sign-out pass through one handler factory that branches on
 * the listener's type.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public operation first checks for the Kakao SDK and reports code 196611 when it is absent,
 * so callers get a result even without the SDK.
 */
public class KakaoImplVer1 implements KakaoImpl {
    private static final String TAG = KakaoImplVer1.class.getName();

    public static final String PREF_KEY = "channel.kakao";

    /**
     * Opened by setKakaoToken; stays null until initialize has run, so the token getters return
     * null before then.
     */
    private SharedPreferences pref;
    private String clientId;
    /**
     * Set only by createKakao when the client id and secret are found in the manifest metadata;
     * the other operations call it without a null check, so initialize must have returned true
     * first.
     */
    private Kakao kakao;

    /**
     * Built on the UI thread during initialize and reused for every login, for onActivityResult
     * and for authorize.
     */
    private KakaoResponseHandler loginResponseHandler;

    /**
     * Set by signIn and persistedSignIn; read later by the login handler and by getUserCallback,
     * so a newer sign-in replaces the callback of one still pending.
     */
    private SignInCallback loginCallback;

    /**
     * Written inside sendMessage's runnable and read when the reply arrives, only to log the send;
     * overlapping sends log whichever values were written last.
     */
    private String sendMessageReceiverID;
    private String sendMessageExecuteUri;

    /**
     * Kept so the static onPostStory can report a story result outside the instance's handler.
     */
    private net.zalvovan.Kakao.PostStoryListener postStoryCallback;
    private String postStoryMessage;
    private String postStoryExecuteURLString;

    /**
     * Asks the SDK for the local user's profile. On success it builds a profile from the JSON,
     * attaches the session's player ID and reports code 0. On error it reports code 65538 under
     * KAKAO_DOMAIN with the SDK's JSON text, and the profile is null.
     */
    private void requestMyProfileRunOnUiThread(Context context, final net.zalvovan.Kakao.RequestMyProfileListener requestMyProfileListener) {
        KakaoResponseHandler handler = new KakaoResponseHandler(context) {

            @Override
            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Result nmResult = new Result("KAKAO_DOMAIN", 65538, result.toString());
                requestMyProfileListener.onReceived(nmResult, null);
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                ZalvovanLog.getMyProfile(Channel.Kakao);

                Result nmResult = new Result(0, "Success");

                net.zalvovan.Kakao.KakaoProfile profile = new net.zalvovan.Kakao.KakaoProfile(result);

                profile.setPlayerID(SessionImpl.getInstance().getPlayerID());

                requestMyProfileListener.onReceived(nmResult, profile);
            }
        };

        // 카카오 사용자 정보 요청
        kakao.localUser(handler);
    }

    @Override
    public void requestMyProfile(final Context context, final net.zalvovan.Kakao.RequestMyProfileListener requestMyProfileListener) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            requestMyProfileListener.onReceived(result, null);
        } else {
            Activity activity = SessionImpl.getInstance().getActivity();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestMyProfileRunOnUiThread(context, requestMyProfileListener);
                }
            });
        }
    }

    /**
     * Sends the friends result on the session activity's UI thread, so the listener runs there
     * whichever thread the HTTP reply came in on.
     */
    private void responseRequestFriends(final net.zalvovan.Kakao.RequestFriendsListener listener, final Result result, final List<net.zalvovan.Kakao.KakaoProfile> appBuddyList, final List<net.zalvovan.Kakao.KakaoProfile> buddyList) {

        SessionImpl session = SessionImpl.getInstance();

        Activity activity = session.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onReceived(result, appBuddyList, buddyList);
            }
        });
    }

    /**
     * Maps Kakao friends who use the app to game players. It sends their Kakao IDs to the server's
     * profiles call. Any entry that matches a friend with a player ID is moved out of the
     * app-friend map into the first list. The rest are joined onto the plain friend list.
     */
    private void requestProfiles(final KakaoBuddyList buddyList, final net.zalvovan.Kakao.RequestFriendsListener requestFriendsListener) {
        boolean isExistKakaoSDK  = Utils.checkSDK(Channel.Kakao);
        if(isExistKakaoSDK) {
            SessionImpl sessionImpl = SessionImpl.getInstance();

            Activity activity = sessionImpl.getActivity();

            String authUrl		= sessionImpl.getUrl("authUrl");
            String deviceKey 	= sessionImpl.getDeviceKey();
            String playerID 	= sessionImpl.getPlayerID();
            String channelCode 	= Channel.Kakao.getChannelCode();
            String gameCode 	= Configuration.getGameCode();
            String gameToken 	= sessionImpl.getGameToken();

            // Collects the app friends' Kakao IDs for the server request; the map keys are the
            // same IDs, since KakaoBuddyList keys profiles by getKakaoID.
            List<String> kakaoIDList = new ArrayList<String>();
            for(net.zalvovan.Kakao.KakaoProfile profile : buddyList.getAppBuddyList().values()) {
                kakaoIDList.add(profile.getKakaoID());
            }

            final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

                @Override
                public void onReceive(Result result, String response) {
                    JSONObject jsonObject;
                    JSONObject resultJsonObject;
                    JSONArray playersJsonArray;

                    if (result.isSuccess()) {
                        try {
                            jsonObject = new JSONObject(response);
                            int resultCode = jsonObject.getInt("resultCode");
                            // A transport success can still carry a server failure. Any resultCode
                            // other than 200 is reported as 65538 with no lists.
                            if(200 != resultCode) {
                                Result nmResult = new Result(65538, "Result code : " + resultCode);
                                responseRequestFriends(requestFriendsListener, nmResult, null, null);
                                return;
                            }

                            resultJsonObject = jsonObject.getJSONObject("resultData");
                            playersJsonArray = resultJsonObject.getJSONArray("players");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Result nmResult = new Result(196613, "No players data");
                            responseRequestFriends(requestFriendsListener, nmResult, null, null);

                            return;
                        }

                        // This is the same map held by buddyList, not a copy, so the removals
                        // below change buddyList itself.
                        Map<String, net.zalvovan.Kakao.KakaoProfile> appBuddyMap = buddyList.getAppBuddyList();

                        List<net.zalvovan.Kakao.KakaoProfile> profileList = new ArrayList<net.zalvovan.Kakao.KakaoProfile>();
                        for(int i = 0; i < playersJsonArray.length(); i++) {
                            JSONObject playerJsonObject = playersJsonArray.optJSONObject(i);
                            if(playerJsonObject != null) {
                                String playerID 	= playerJsonObject.optString("playerId", null);
                                String kakaoID 	    = playerJsonObject.optString(Channel.Kakao.getIdKey());

                                // Player entries are skipped when they lack a player ID or a Kakao
                                // ID, or name someone who is not an app friend. Removing each
                                // match also means a second entry with the same Kakao ID is
                                // skipped.
                                if(TextUtils.isEmpty(playerID)
                                        || TextUtils.isEmpty(kakaoID)
                                        || !appBuddyMap.containsKey(kakaoID)) {
                                    continue;
                                }

                                net.zalvovan.Kakao.KakaoProfile profile = appBuddyMap.get(kakaoID);

                                profile.setPlayerID(playerID);

                                profileList.add(profile);
                                appBuddyMap.remove(kakaoID);
                            }
                        }

                        Result successResult = new Result(0, "Success");
                        // Example: the app friends are A, B and C, and the server returns A with
                        // player p1 and also D. D is skipped, A goes to the first list with p1,
                        // and B and C are added after the plain friends in the second list.
                        List<net.zalvovan.Kakao.KakaoProfile> noPlayerID = new ArrayList<net.zalvovan.Kakao.KakaoProfile>(appBuddyMap.values());
                        // This is the list held by buddyList, not a copy, so the addAll below
                        // extends it in place before it is handed to the listener.
                        List<net.zalvovan.Kakao.KakaoProfile> noPlayerBuddyList = buddyList.getBuddyList();

                        noPlayerBuddyList.addAll(noPlayerID);

                        ZalvovanLog.getBuddyList(profileList.size(), noPlayerBuddyList.size(), Channel.Kakao);

                        responseRequestFriends(requestFriendsListener, successResult, profileList, noPlayerBuddyList);

                    } else {
                        responseRequestFriends(requestFriendsListener, result, null, null);
                    }
                }
            };

            SessionNetwork.profiles(activity.getApplicationContext(), authUrl, deviceKey, playerID, channelCode, gameCode, kakaoIDList, gameToken, httpAsyncTaskListener);
        } else {
            Result result = new Result(196611, "Kakao SDK is not included.");
            requestFriendsListener.onReceived(result, null, null);
        }
    }

    /**
     * Fetches the friend lists from the SDK. When no friend uses the app, it reports code 0
     * straight away with an empty first list and the plain friends. Otherwise it goes on to
     * requestProfiles to look up player IDs. SDK errors are reported as 65538 under KAKAO_DOMAIN.
     */
    private void requestFriendsRunOnUiThread(Context context, final net.zalvovan.Kakao.RequestFriendsListener getBuddyListCallback) {
        kakao.friends(new KakaoResponseHandler(context) {

            @Override
            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Result nmResult = new Result("KAKAO_DOMAIN", 65538, result.toString());

                getBuddyListCallback.onReceived(nmResult, null, null);
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                KakaoBuddyList buddyList = new KakaoBuddyList(result);

                if(buddyList.getAppBuddyList() == null || buddyList.getAppBuddyList().size() == 0) {

                    Result nmResult = new Result(0, "Success");
                    List<net.zalvovan.Kakao.KakaoProfile> profileList = new ArrayList<net.zalvovan.Kakao.KakaoProfile>(buddyList.getAppBuddyList().values());

                    ZalvovanLog.getBuddyList(profileList.size(), buddyList.getBuddyList().size(), Channel.Kakao);

                    getBuddyListCallback.onReceived(nmResult, profileList, buddyList.getBuddyList());
                } else {
                    requestProfiles(buddyList, getBuddyListCallback);
                }
            }

        });
    }

    @Override
    public void requestFriends(final Context context, final net.zalvovan.Kakao.RequestFriendsListener getBuddyListCallback) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            getBuddyListCallback.onReceived(result, null, null);
        } else {
            Activity activity = SessionImpl.getInstance().getActivity();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    requestFriendsRunOnUiThread(context, getBuddyListCallback);
                }
            });
        }
    }

    @Override
    public void sendMessage(final Context context, final net.zalvovan.Kakao.KakaoProfile receiver, final String templateId, final Bitmap image, final String executeUrl, final Map<String, String> tags, final net.zalvovan.Kakao.SendMessageListener sendMessageCallback) {
        if(receiver == null) {
            Log.e(TAG, "receiver is null");
            Result result = new Result(196610, "receiver is null");
            sendMessageCallback.onSend(result);
            return;
        }

        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Log.e(TAG, "Kakao SDK not found");
            Result result = new Result(196611, "Kakao SDK is not included.");
            sendMessageCallback.onSend(result);
            return;
        }

        Activity activity = SessionImpl.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The meta map always carries os and devicetype. Caller tags are added after them,
                // so a tag with the same key replaces those values. The execute URL is added only
                // when it is non-empty.
                Map<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
                linkMessageMetaInfo.put("os", "android");
                linkMessageMetaInfo.put("devicetype", "phone");

                if(!TextUtils.isEmpty(executeUrl)) {
                    // When executeUrl is empty this field keeps the value from an earlier send,
                    // and that value is what the success log records.
                    sendMessageExecuteUri = executeUrl;
                    linkMessageMetaInfo.put("executeurl", sendMessageExecuteUri);
                }

                if(tags != null) {
                    linkMessageMetaInfo.putAll(tags);
                }

                sendMessageReceiverID = receiver.getKakaoID();

                if(image != null) {
                    linkMessageMetaInfo.put("image", image);
                }

                // The reply goes through getKakaoResponseHandler, which reports through onSend
                // because the listener is a SendMessageListener.
                kakao.sendLinkMessage(context, getKakaoResponseHandler(context, sendMessageCallback), sendMessageReceiverID, templateId, linkMessageMetaInfo);
            }
        });
    }

    @Override
    public void postStory(final Activity activity, final Bitmap bitmap, final String message, final String executeUrl, final net.zalvovan.Kakao.PostStoryListener postStoryListener) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            postStoryListener.onPost(result);
            return;
        }

        if(bitmap == null) {
            Result result = new Result(196610, "Bitmap is null. Check your parameter.");
            postStoryListener.onPost(result);
            return;
        }

        // These are stored before the activity starts, so that the static getters and onPostStory
        // can reach them while the story activity runs.
        postStoryCallback 			= postStoryListener;
        postStoryExecuteURLString	= executeUrl;
        postStoryMessage			= message;

        SessionImpl session = SessionImpl.getInstance();

        session.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the caller's activity to the SDK but posts the call through the session
                // activity, which need not be the same object.
                kakao.startPostStoryActivity(getKakaoResponseHandler(activity, postStoryListener), activity, ThirdPartyPostStoryActivity.class, bitmap, message);
            }
        });
    }

    @Override
    public void postStory(String templateID, String content, net.zalvovan.Kakao.PostStoryListener postStoryListener) {
        if(postStoryListener != null) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            postStoryListener.onPost(result);
        }
    }

    public String getExecuteUrl() {
        return null;
    }

    @Override
    public void unregister(final Context context, final net.zalvovan.Kakao.UnregisterListener unregisterCallback) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);

        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            unregisterCallback.onUnregister(result);
        } else {
            Activity activity = SessionImpl.getInstance().getActivity();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    kakao.unregister(getKakaoResponseHandler(context, unregisterCallback));
                }
            });
        }
    }

    /**
     * The instance is created on the first call, when the holder class is initialized; the JVM
     * runs that initialization once.
     */
    public static KakaoImplVer1 getInstance() {
        return KakaoImplHolder.instance;
    }

    public String getVersion() {
        // Kakao SDK's implementation variable
        return "1.3.2";
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String getAccessToken() {
        // Reads the copy saved by the token listener in setKakaoToken, not the SDK's in-memory
        // token.
        return pref != null ? pref.getString("access_token", null) : null;
    }

    public String getRefreshToken() {
        return pref != null ? pref.getString("refresh_token", null) : null;
    }

    /**
     * Reads through the singleton, so it returns the singleton's SDK object even when called on
     * another instance.
     */
    public Kakao getKakao() {
        return getInstance().kakao;
    }

    public static String getPostStoryExecuteString() {
        return getInstance().postStoryExecuteURLString;
    }

    public static String getPostStoryMessage() {
        return getInstance().postStoryMessage;
    }

    /**
     * Maps a story result JSON to a Result for the stored post-story listener, and does nothing if
     * no story was started. A missing response field defaults to 65537, so it falls through to the
     * generic 65538 error. Example: response 0 gives success and a log entry; 131073 gives a user
     * cancel; 5 gives 65538 carrying the JSON text.
     */
    public static void onPostStory(JSONObject result) {
        Log.v(TAG, "onPostStory " + result);
        KakaoImplVer1 instance = getInstance();
        if(instance.postStoryCallback != null) {
            Result nmResult;
            int response = result.optInt("response", 65537);
            if(response == 0) {
                ZalvovanLog.postStory(Channel.Kakao);

                nmResult = new Result(0, "Success");
            } else if(131073 == response) {
                nmResult = new Result(131073, "User canceled.");
            } else {
                nmResult = new Result("KAKAO_DOMAIN", 65538, result.toString());
            }
            instance.postStoryCallback.onPost(nmResult);
        }
    }

    /**
     * Reads the client id and secret from the application's manifest metadata and builds the SDK
     * object. It returns true only when both are non-empty and the constructor does not throw. A
     * missing package or metadata bundle just returns false.
     */
    private boolean createKakao(Activity activity) {
        boolean result = false;
        ApplicationInfo appInfo = null;

        try {
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(appInfo != null) {
            Bundle bundle = appInfo.metaData;
            if(bundle != null) {
                clientId = bundle.getString("kakao.client.id");
                String clientSecret = bundle.getString("kakao.client.secret");
                String redirectUri = "kakao" + clientId + "://exec";

                if(!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
                    try {
                        kakao = new Kakao(activity, clientId, clientSecret, redirectUri);
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Fail to create 'Kakao'.");
                    }
                } else {
                    Log.e(TAG, "clientId or clientSecret is null. Check your application setting.");
                }
            }
        }

        return result;
    }

    /**
     * Opens the private preferences file first, because the token listener registered next writes
     * to it. Then the tokens saved last time are put back into the SDK.
     */
    private void setKakaoToken(Activity activity) {
        this.pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
            @Override
            public void onSetTokens(String accessToken, String refreshToken) {
                Log.v(TAG, "accessToken set : " + !TextUtils.isEmpty(accessToken));
                Log.v(TAG, "refreshToken set : " + !TextUtils.isEmpty(refreshToken));

                // Tokens are saved only as a pair. If either one arrives empty, both stored keys
                // are cleared, so the file never holds just one of them.
                if(!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                    pref.edit()
                            .putString("access_token", accessToken)
                            .putString("refresh_token", refreshToken)
                            .commit();
                } else {
                    pref.edit()
                            .remove("access_token")
                            .remove("refresh_token")
                            .commit();
                }
            }
        };

        this.kakao.setTokenListener(tokenListener);

        String accessToken = pref.getString("access_token", null);

        String refreshToken = pref.getString("refresh_token", null);

        // On a first run both values are null, which is what persistedSignIn later detects through
        // hasTokens.
        this.kakao.setTokens(accessToken, refreshToken);
    }

    /**
     * Turns a profile result into the sign-in callback; on failure the profile is null, so the
     * user key sent is an empty string rather than null. On success the Kakao ID is stored as the
     * channel ID that signOut reads.
     */
    private net.zalvovan.Kakao.RequestMyProfileListener getUserCallback() {
        return new net.zalvovan.Kakao.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, net.zalvovan.Kakao.KakaoProfile profile) {
                String userKey = "";
                if(profile != null) {
                    userKey = profile.getKakaoID();
                    SessionDataManager.setChannelID(SessionImpl.getInstance().getApplicationContext(), Channel.Kakao, userKey);
                }

                if (loginCallback != null) {
                    loginCallback.onSignIn(result, userKey);
                }
            }
        };
    }

    /**
     * Builds the handler used for login, for activity results and for authorize. A successful
     * login is not reported directly: it triggers a profile request, and getUserCallback then
     * turns the reply into onSignIn. Login errors send a null user key, while a failed profile
     * request sends an empty string.
     */
    private void createLoginResponseHandler(final Activity activity) {
        loginResponseHandler = new KakaoResponseHandler(activity) {
            @Override
            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                if(loginCallback != null) {
                    Result nmResult = new Result("KAKAO_DOMAIN", 65538, result.toString());
                    loginCallback.onSignIn(nmResult, null);
                }
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                if(loginCallback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestMyProfile(activity, getUserCallback());
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean initialize(final Activity activity) {
        boolean isInitialized = false;
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Log.w(TAG, "Kakao SDK is not included.");
        } else {
            if(createKakao(activity)) {
                // The login handler is created through runOnUiThread. If initialize is called off
                // the UI thread, the handler is set only when that runnable runs, which may be
                // after initialize returns.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createLoginResponseHandler(activity);
                    }
                });

                setKakaoToken(activity);

                isInitialized = true;
            }
        }
        return isInitialized;
    }

    @Override
    public void signIn(final Activity activity, SignInCallback signInCallback) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            signInCallback.onSignIn(result, null);
        } else {
            loginCallback = signInCallback;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kakao.login(activity, loginResponseHandler);
                }
            });
        }
    }

    @Override
    public void persistedSignIn(final Context context, SignInCallback signInCallback) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);
        if(!isExistKakaoSDK) {
            Result result = new Result(196611, "Kakao SDK is not included.");
            signInCallback.onSignIn(result, null);
        } else {
            loginCallback = signInCallback;

            if(kakao.hasTokens()) {
                // requestMyProfile posts to the UI thread itself, so this may be called from any
                // thread.
                requestMyProfile(context, getUserCallback());
            } else {
                Result nmResult = new Result(131074, "not found kakao access token");
                if(signInCallback != null) {
                    signInCallback.onSignIn(nmResult, null);
                }
            }
        }
    }

    /**
     * Builds one reply handler whose behaviour depends on the listener's runtime type. A message
     * or story reply goes to onSend or onPost. An unregister or sign-out clears the stored channel
     * ID and token, whether it succeeds or fails, and then reports. A listener of any other type,
     * or null, gets nothing.
     */
    private KakaoResponseHandler getKakaoResponseHandler(final Context context, final net.zalvovan.Kakao.ResponseListener callback) {
        // Read when the handler is created, not when the reply comes back, so the unregister log
        // records the ID stored at call time even after that ID is cleared.
        final String kakaoID = SessionImpl.getInstance().getChannelID(Channel.Kakao);

        return new KakaoResponseHandler(context) {

            @Override
            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Log.v(TAG, "httpStatus : " + httpStatus
                        + ", kakaoStatus : " + kakaoStatus
                        + ", result : " + result);

                Result nmResult = new Result("KAKAO_DOMAIN", 65538, result.toString());

                if(callback != null) {
                    if(callback instanceof net.zalvovan.Kakao.SendMessageListener) {
                        net.zalvovan.Kakao.SendMessageListener sendMessageCallback = (net.zalvovan.Kakao.SendMessageListener)callback;
                        sendMessageCallback.onSend(nmResult);
                    } else if (callback instanceof net.zalvovan.Kakao.PostStoryListener) {
                        net.zalvovan.Kakao.PostStoryListener postStoryCallback = (net.zalvovan.Kakao.PostStoryListener)callback;
                        postStoryCallback.onPost(nmResult);
                    } else if(callback instanceof net.zalvovan.Kakao.UnregisterListener) {
                        SessionDataManager.setChannelID(context, Channel.Kakao, null);
                        SessionDataManager.setChannelToken(context, Channel.Kakao, null);

                        net.zalvovan.Kakao.UnregisterListener unregisterCallback = (net.zalvovan.Kakao.UnregisterListener)callback;
                        unregisterCallback.onUnregister(nmResult);
                    } else if(callback instanceof  SignOutListener) {
                        SessionDataManager.setChannelID(context, Channel.Kakao, null);
                        SessionDataManager.setChannelToken(context, Channel.Kakao, null);

                        SignOutListener signOutCallback = (SignOutListener)callback;
                        signOutCallback.onSignOut(nmResult);
                    }
                }
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                Result nmResult = new Result(0, "Success");

                if(callback != null) {
                    if (callback instanceof net.zalvovan.Kakao.SendMessageListener) {
                        // The logged receiver and URL come from the shared fields, so they belong
                        // to the most recent sendMessage rather than to this handler's call.
                        ZalvovanLog.sendMessage(Channel.Kakao, sendMessageReceiverID, sendMessageExecuteUri);

                        net.zalvovan.Kakao.SendMessageListener sendMessageCallback = (net.zalvovan.Kakao.SendMessageListener) callback;
                        sendMessageCallback.onSend(nmResult);
                    } else if (callback instanceof net.zalvovan.Kakao.PostStoryListener) {
                        ZalvovanLog.postStory(Channel.Kakao);

                        net.zalvovan.Kakao.PostStoryListener postStoryCallback = (net.zalvovan.Kakao.PostStoryListener) callback;
                        postStoryCallback.onPost(nmResult);
                    } else if (callback instanceof net.zalvovan.Kakao.UnregisterListener) {
                        ZalvovanLog.disconnecToChannel(Channel.Kakao, kakaoID);

                        SessionDataManager.setChannelID(context, Channel.Kakao, null);
                        SessionDataManager.setChannelToken(context, Channel.Kakao, null);

                        net.zalvovan.Kakao.UnregisterListener unregisterCallback = (net.zalvovan.Kakao.UnregisterListener) callback;
                        unregisterCallback.onUnregister(nmResult);
                    } else if (callback instanceof SignOutListener) {
                        SessionDataManager.setChannelID(context, Channel.Kakao, null);
                        SessionDataManager.setChannelToken(context, Channel.Kakao, null);

                        SignOutListener signOutCallback = (SignOutListener) callback;
                        signOutCallback.onSignOut(nmResult);
                    }
                }
            }
        };
    }

    @Override
    public void signOut(final Context context, final SignOutListener signOutCallback) {
        boolean isExistKakaoSDK = Utils.checkSDK(Channel.Kakao);

        if(!isExistKakaoSDK) {
            if(signOutCallback != null) {
                Result result = new Result(196611, "Kakao SDK is not included.");
                signOutCallback.onSignOut(result);
            }
            return;
        }

        String channelID = SessionDataManager.getChannelID(context, Channel.Kakao);

        if(TextUtils.isEmpty(channelID)) {
            Log.d(TAG, "Already kakao logout complete");
            if(signOutCallback != null) {
                Result result = new Result(0, "Success");
                signOutCallback.onSignOut(result);
            }

            return;
        }

        Activity activity = SessionImpl.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                kakao.logout(getKakaoResponseHandler(context, signOutCallback));
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(kakao == null) {
            Log.e(TAG, "kakao is null");
        } else if(17797 == requestCode) {
            kakao.onActivityResult(requestCode, resultCode, data, activity, loginResponseHandler);

            if(!kakao.hasTokens()) {
                kakao.authorize(loginResponseHandler);
            }
        }
    }

    @Override
    public Map<String, String> getChannelInfos() {
        Map<String, String> channelInfos = new HashMap<String, String>();
        channelInfos.put("kakao_access_token", this.getAccessToken());
        channelInfos.put("kakao_client_id", this.getClientId());
        // Repeats the same literal that getVersion returns.
        channelInfos.put("kakao_sdkver", "1.3.2");
        return channelInfos;
    }

    /**
     * Splits the SDK's friends JSON into app users, keyed by Kakao ID, and other friends, kept in
     * order. Either JSON array may be missing, and then that collection stays empty but is never
     * null.
     */
    static class KakaoBuddyList {
        private Map<String, net.zalvovan.Kakao.KakaoProfile> appBuddyList;
        private List<net.zalvovan.Kakao.KakaoProfile> buddyList;

        public KakaoBuddyList(JSONObject json) {
            appBuddyList = new HashMap<String, net.zalvovan.Kakao.KakaoProfile>();
            buddyList = new ArrayList<net.zalvovan.Kakao.KakaoProfile>();

            JSONArray appFriendArray = json.optJSONArray("app_friends_info");
            JSONArray friendArray = json.optJSONArray("friends_info");

            JSONObject buddy;
            int i, n;

            if(appFriendArray != null) {
                // Entries that are not JSON objects are skipped. Two app friends with the same
                // Kakao ID collapse into one entry, and the later one wins.
                for(i = 0, n = appFriendArray.length(); i < n; ++i) {
                    buddy = appFriendArray.optJSONObject(i);
                    if(buddy != null) {
                        net.zalvovan.Kakao.KakaoProfile profile = new net.zalvovan.Kakao.KakaoProfile(buddy);
                        appBuddyList.put(profile.getKakaoID(), profile);
                    }
                }
            }

            if(friendArray != null) {
                for(i = 0, n = friendArray.length(); i < n; ++i) {
                    buddy = friendArray.optJSONObject(i);
                    if(buddy != null) {
                        net.zalvovan.Kakao.KakaoProfile profile = new net.zalvovan.Kakao.KakaoProfile(buddy);
                        buddyList.add(profile);
                    }
                }
            }
        }

        /**
         * Returns the live map, not a copy; requestProfiles removes entries from it.
         */
        public Map<String, net.zalvovan.Kakao.KakaoProfile> getAppBuddyList() {
            return appBuddyList;
        }

        /**
         * Returns the live list, not a copy; requestProfiles appends the unmatched app friends to
         * it.
         */
        public List<net.zalvovan.Kakao.KakaoProfile> getBuddyList() {
            return buddyList;
        }

        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("KakaoBuddyList").append("{");
            if(appBuddyList != null) {
                stringBuffer.append("\nappBuddyList").append("{");
                for(net.zalvovan.Kakao.KakaoProfile buddy : appBuddyList.values()) {
                    stringBuffer.append(buddy.toString());
                }
                stringBuffer.append("}");
            }

            if(buddyList != null) {
                stringBuffer.append("\nbuddyList").append("{");
                for(net.zalvovan.Kakao.KakaoProfile buddy : buddyList) {
                    stringBuffer.append(buddy.toString());
                }
                stringBuffer.append("}");
            }

            stringBuffer.append("}");

            return stringBuffer.toString();
        }
    }

    /**
     * Holder class whose static field is set only when getInstance first touches it.
     */
    private static class KakaoImplHolder {
        static final KakaoImplVer1 instance = new KakaoImplVer1();
    }
}
