/*
 * Connects the app's sign-in, profile, friends, messaging, story and unlink features to the Kakao
 * game SDK and turns every SDK callback into a Result passed to the caller's listener. initialize
 * registers an adapter whose activity and context come from SessionImpl, and the GameAPI and
 * Session calls that follow go through that SDK setup. When an ErrorResult is present, its code
 * and message become a "KAKAO_DOMAIN" Result; a null ErrorResult or a not-signed-up event gets a
 * fixed numeric code instead. The instance holds shared state across calls: the game user ID set
 * by the profile requests, and two friend lists rebuilt by requestFriends.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;
import com.kakao.game.InvitableFriendContext;
import com.kakao.game.RegisteredFriendContext;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Kakao;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method finishes through the listener it is given. The SDK request methods return at
 * once and report later through the anonymous callbacks built inside each method.
 */
public class KakaoImplVer2 implements KakaoImpl {
    private static final String TAG = KakaoImplVer2.class.getName();

    /**
     * The holder class is only loaded on the first getInstance call, so the shared instance is
     * created lazily. JVM class initialisation guarantees that a single holder instance is built
     * even if threads race.
     */
    private static class KakaoImplHolder {
        final static KakaoImplVer2 instance = new KakaoImplVer2();
    }

    public KakaoImplVer2() {
    }

    /**
     * Stored in a field so that signUpCallback in signIn can refer to it even though it is
     * assigned after that callback is declared. Each signIn call replaces it.
     */
    private MeResponseCallback meResponseCallback;
    /**
     * Set from UserProfile.getId() by signIn, persistedSignIn and requestMyProfile, and read by
     * getChannelInfos. It stays null until one of those profile requests succeeds.
     */
    private String kakaoGameID;
    /**
     * Name of the application meta-data entry that initialize reads the app key from.
     */
    private final String KAKAO_APP_KEY = "com.kakao.sdk.AppKey";

    public static KakaoImplVer2 getInstance() {
        return KakaoImplHolder.instance;
    }

    public String getVersion() {
        return "TODO : find version";
    }

    @Override
    public String getAccessToken() {
        // Reads the token from the SDK's current session each time, so the value reflects whatever
        // session state the SDK holds at the moment of the call.
        return Session.getCurrentSession().getAccessToken();
    }

    public String getRefreshToken() {
        return Session.getCurrentSession().getRefreshToken();
    }

    @Override
    public boolean initialize(Activity activity) {
        // The key is fetched only so it can be logged and checked. It is not passed to
        // KakaoSDK.init here.
        String kakaoAppKey = Utils.getMetaDataString(activity.getApplicationContext(), KAKAO_APP_KEY);
        Log.v(TAG, "kakaoAppKey "+kakaoAppKey);

        // An empty or missing key only produces a warning, and SDK initialisation still goes
        // ahead.
        if (TextUtils.isEmpty(kakaoAppKey)) {
            Log.w(TAG, KAKAO_APP_KEY+"is null or empty");
        }

        // Both methods ask SessionImpl at the moment the SDK calls them rather than capturing
        // values now. The top activity the SDK sees therefore follows whatever activity
        // SessionImpl holds later.
        IApplicationConfig iApplicationConfig = new IApplicationConfig() {
            @Override
            public Activity getTopActivity() {
                Log.v(TAG, "getTopActivity");
                return SessionImpl.getInstance().getActivity();
            }

            @Override
            public Context getApplicationContext() {
                Log.v(TAG, "getApplicationContext");
                return SessionImpl.getInstance().getApplicationContext();
            }
        };

        // KakaoSDK.init throws AlreadyInitializedException on a repeat call. Catching it lets
        // initialize be called more than once without failing.
        try {
            KakaoSDK.init(new KakaoAdapter() {
                @Override
                public IApplicationConfig getApplicationConfig() {
                    return iApplicationConfig;
                }
            });
        }catch (KakaoSDK.AlreadyInitializedException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "KakaoHeader :  "+ SystemInfo.getKAHeader());
        // Returns true in every case, including an empty app key or an SDK that was already
        // initialised.
        return true;
    }


    /**
     * Sign-in chain: register a session callback, then open the session through KakaoTalk. When it
     * opens, request the profile. If the user is not signed up, request sign-up, and on success
     * request the profile again. A profile success reports the service user ID as the signed-in
     * identity. Every failure along the chain reports a Result with a null ID.
     */
    @Override
    public void signIn(final Activity activity, final SignInCallback signInCallback) {
        // Used only after requestMe reports onNotSignedUp. On success it loops back into the
        // profile request, so the caller receives the final profile result rather than the sign-up
        // result.
        ApiResponseCallback<Long> signUpCallback = new ApiResponseCallback<Long>() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d(TAG, "autoSignIn onSessionClosed"+errorResult);
                // A closed session during sign-up is reported exactly like a sign-up failure,
                // including the null ErrorResult case.
                onFailure(errorResult);
            }

            @Override
            public void onNotSignedUp() {
                Log.d(TAG, "autoSignIn onNotSignedUp");
                if(signInCallback != null) {
                    Result result = new Result(65538, "onNotSignedUp");
                    signInCallback.onSignIn(result, null);
                }
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.d(TAG, "autoSignIn onFailure"+errorResult);
                if(signInCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        signInCallback.onSignIn(result, null);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        signInCallback.onSignIn(result, null);
                    }

                }
            }

            @Override
            public void onSuccess(Long result) {
                Log.v(TAG, "autoSignIn onSuccess"+result);
                // Reads the meResponseCallback field at call time, which by then holds the
                // callback assigned later in this method.
                GameAPI.requestMe(meResponseCallback);
            }
        };

        // Must be assigned before the session can open. onSessionOpened and the sign-up callback
        // both pass this field to requestMe.
        meResponseCallback = new MeResponseCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                Log.d(TAG, "signIn onSuccess "+userProfile);
                if(signInCallback != null) {
                    if (userProfile == null) {
                        Result result = new Result(65538, "userProfile is null");
                        signInCallback.onSignIn(result, null);
                    } else {
                        // The game user ID keeps getId(), while the caller receives
                        // getServiceUserId(). The two values are kept for different uses.
                        kakaoGameID = String.valueOf(userProfile.getId());
                        Log.d(TAG, "kakaoGameID " + kakaoGameID);
                        String serviceUserId = String.valueOf(userProfile.getServiceUserId());
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, serviceUserId);
                    }
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d(TAG, "requestMyProfile onSessionClosed"+errorResult);
                if(signInCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        signInCallback.onSignIn(result, null);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        signInCallback.onSignIn(result, null);
                    }

                }
            }

            @Override
            public void onNotSignedUp() {
                Log.d(TAG, "requestMyProfile onNotSignedUp");
                // Instead of failing, a not-signed-up user triggers a sign-up request. Its outcome
                // arrives in signUpCallback.
                GameAPI.requestSignUp(signUpCallback, null);
            }
        };

        // The callback is added to the shared current session. Each branch removes it first, so
        // later opens or failures of the same session do not run this sign-in flow again.
        ISessionCallback iSessionCallback = new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                Log.d(TAG, "signIn onSessionOpened");
                Session.getCurrentSession().removeCallback(this);
                //회원 가입 유무를 체크하기 위해 requestMe()를 사용하였습니다.
                GameAPI.requestMe(meResponseCallback);
            }

            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                Log.d(TAG, "signIn onSessionOpenFailed"+exception);
                Session.getCurrentSession().removeCallback(this);
                if(signInCallback != null) {
                    if (exception == null) {
                        Result result = new Result(65538, "onSessionOpenFailed");
                        signInCallback.onSignIn(result, null);
                    } else {
                        // A cancelled login gets code 131073 with the exception message. Other
                        // open failures get 65538 with the error type name, so callers can tell a
                        // cancellation apart.
                        if (exception.isCancledOperation()) {
                            Result result = new Result(131073, exception.getMessage());
                            signInCallback.onSignIn(result, null);
                        } else {
                            Result result = new Result(65538, exception.getErrorType().toString());
                            signInCallback.onSignIn(result, null);
                        }
                    }

                }
            }
        };

        // The callback is added before open is called so that the outcome of this open is
        // observed.
        Session.getCurrentSession().addCallback(iSessionCallback);
        // Opens through KakaoTalk with the given activity. The login result comes back through
        // onActivityResult, which forwards request code 1 to the session.
        Session.getCurrentSession().open(AuthType.KAKAO_TALK, activity);
    }

    /**
     * Checks the already-stored session with a single profile request and does not open a session.
     * Unlike signIn, a user who is not signed up is reported as a failure, and no sign-up is
     * attempted.
     */
    @Override
    public void persistedSignIn(Context context, final SignInCallback signInCallback) {
        GameAPI.requestMe(new MeResponseCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                Log.d(TAG, "autoSignIn onSuccess "+userProfile);
                if(signInCallback != null) {
                    if (userProfile == null) {
                        Result result = new Result(65538, "userProfile is null");
                        signInCallback.onSignIn(result, null);
                    } else {
                        kakaoGameID = String.valueOf(userProfile.getId());
                        Log.d(TAG, "kakaoGameID " + kakaoGameID);
                        String serviceUserId = String.valueOf(userProfile.getServiceUserId());
                        Result result = new Result(0, "Success");
                        signInCallback.onSignIn(result, serviceUserId);
                    }
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d(TAG, "autoSignIn onSessionClosed "+errorResult);
                if(signInCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        signInCallback.onSignIn(result, null);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        signInCallback.onSignIn(result, null);
                    }

                }

            }

            @Override
            public void onNotSignedUp() {
                Log.d(TAG, "autoSignIn onNotSignedUp");
                if(signInCallback != null) {
                    Result result = new Result(65538, "onNotSignedUp");
                    signInCallback.onSignIn(result, null);
                }
            }
        });
    }

    /**
     * Only onCompleteLogout is overridden. The stored Kakao channel ID and token are cleared, and
     * success is reported, only when that callback runs.
     */
    @Override
    public void signOut(final Context context, final SignOutListener signOutCallback) {
        GameAPI.requestLogout(new LogoutResponseCallback() {
            @Override
            public void onCompleteLogout() {
                Log.v(TAG, "GameAPI.requestLogout. onCompleteLogout");
                // Clears the stored Kakao channel ID and token by setting both to null.
                SessionDataManager.setChannelID(context, Channel.Kakao, null);
                SessionDataManager.setChannelToken(context, Channel.Kakao, null);
                if(signOutCallback != null) {
                    Result result = new Result(0, "Success");
                    signOutCallback.onSignOut(result);
                }
            }
        });
    }


    /**
     * Result lists for requestFriends. They are replaced after the registered-friends step and
     * then appended to by the invitable-friends step. The same list objects are handed to the
     * listener, so the instance keeps them after the call.
     */
    private List<Kakao.KakaoProfile> appBuddyList = new ArrayList<Kakao.KakaoProfile>();
    private List<Kakao.KakaoProfile> buddyList = new ArrayList<Kakao.KakaoProfile>();


    /**
     * Internal callback for requestPlayerIDFromKakaoID. On every failure both lists are new and
     * empty, never null.
     */
    public interface RequestPlayerIDFromKakaoID {
        void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList);
    }

    /**
     * A single profile request that wraps the UserProfile in a KakaoProfile. On success it also
     * updates kakaoGameID, which getChannelInfos reads.
     */
    @Override
    public void requestMyProfile(Context context, final Kakao.RequestMyProfileListener requestMyProfileListener) {
        GameAPI.requestMe(new MeResponseCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                Log.d(TAG, "requestMyProfile onSuccess "+userProfile);
                if(requestMyProfileListener != null) {
                    if (userProfile == null) {
                        Result result = new Result(65538, "userProfile is null");
                        requestMyProfileListener.onReceived(result, null);
                    } else {
                        kakaoGameID = String.valueOf(userProfile.getId());
                        Log.d(TAG, "kakaoGameID " + kakaoGameID);
                        Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(userProfile);
                        Result result = new Result(0, "Success");
                        requestMyProfileListener.onReceived(result, kakaoProfile);
                    }
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.d(TAG, "requestMyProfile onSessionClosed "+errorResult);
                if(requestMyProfileListener != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        requestMyProfileListener.onReceived(result, null);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        requestMyProfileListener.onReceived(result, null);
                    }
                }
            }

            @Override
            public void onNotSignedUp() {
                Log.d(TAG, "requestMyProfile onNotSignedUp");
                if(requestMyProfileListener != null) {
                    Result result = new Result(65538, "onNotSignedUp");
                    requestMyProfileListener.onReceived(result, null);
                }
            }
        });
    }

    /**
     * Asks the game server, through SessionNetwork.profiles, which of the given friends have
     * player IDs. It uses the current session's URL, device key, player ID, game code and game
     * token. The friends are then split into those with a player ID and those without. Every
     * outcome reaches the callback exactly once.
     */
    private void requestPlayerIDFromKakaoID(final List<FriendInfo> friendInfoList, final RequestPlayerIDFromKakaoID requestPlayerIDFromKakaoID) {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        Activity activity = sessionImpl.getActivity();
        final String authUrl = sessionImpl.getUrl("authUrl");
        String deviceKey = sessionImpl.getDeviceKey();
        String playerID = sessionImpl.getPlayerID();
        final String channelCode = Channel.Kakao.getChannelCode();
        String gameCode = Configuration.getGameCode();
        String gameToken = sessionImpl.getGameToken();
        // Each friend is sent as the string form of getServiceUserId(). Duplicate IDs are kept in
        // the list.
        List<String> kakaoIDList = new ArrayList<String>();
        for (FriendInfo friendInfo: friendInfoList) {
            kakaoIDList.add(String.valueOf(friendInfo.getServiceUserId()));
        }

        // The lists declared inside this listener shadow the instance fields of the same names.
        // The instance lists stay unchanged here until requestFriends copies these lists in.
        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String httpResultString) {
                // A transport-level failure passes the HTTP Result through unchanged, with two
                // empty lists.
                if( !result.isSuccess() ){
                    requestPlayerIDFromKakaoID.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
                else {
                    try {
                        JSONObject jData = new JSONObject(httpResultString);
                        int resultCode = jData.getInt("resultCode");
                        // Only a resultCode of 200 in the body counts as success. Any other value
                        // becomes 65538 with the code in the message.
                        if( 200 == resultCode ) {
                            JSONObject jResultData = jData.getJSONObject("resultData");
                            JSONArray playersJSONArray = jResultData.getJSONArray("players");
                            final String kakaoIdKey = Channel.Kakao.getIdKey();

                            // Maps each friend ID string to its player ID. A later entry with the
                            // same ID overwrites an earlier one.
                            Map<String, String> playerIDMap = new HashMap<String, String>();
                            for(int i=0; i < playersJSONArray.length(); i++){
                                JSONObject jPlayer = playersJSONArray.optJSONObject(i);
                                String player_id = jPlayer.optString("playerId");
                                String kakao_id = jPlayer.optString(kakaoIdKey);
                                // Entries missing either field, or holding an empty string, are
                                // dropped. Those friends end up in buddyList.
                                if( !TextUtils.isEmpty(player_id) && !TextUtils.isEmpty(kakao_id) ){
                                    playerIDMap.put(kakao_id, player_id);
                                }
                            }

                            List<Kakao.KakaoProfile> appBuddyList = new ArrayList<Kakao.KakaoProfile>();
                            List<Kakao.KakaoProfile> buddyList = new ArrayList<Kakao.KakaoProfile>();
                            for (FriendInfo friendInfo: friendInfoList) {
                                Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(friendInfo);
                                String kakaoID = kakaoProfile.getKakaoID();
                                // For example, with friends 11, 22 and 33 and players
                                // [{playerId:"p1", idKey:"22"}], only 22 matches. That friend gets
                                // playerID "p1" and goes to appBuddyList, while 11 and 33 go to
                                // buddyList. Matching uses getKakaoID() of the profile built from
                                // each FriendInfo.
                                if (playerIDMap.containsKey(kakaoID)) {
                                    // insert appBuddyList
                                    kakaoProfile.setPlayerID(playerIDMap.get(kakaoID));
                                    appBuddyList.add(kakaoProfile);
                                }else{
                                    // insert buddyList
                                    buddyList.add(kakaoProfile);
                                }
                            }

                            Result result1 = new Result(0, "Success");
                            requestPlayerIDFromKakaoID.onReceived(result1, appBuddyList, buddyList);
                        }else{
                            Result result1 = new Result(65538, "resultCode : "+resultCode);
                            requestPlayerIDFromKakaoID.onReceived(result1, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                        }

                    }catch (JSONException e) {
                        e.printStackTrace();
                        Result result1 = new Result(196613, "No players data");
                        requestPlayerIDFromKakaoID.onReceived(result1, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                    }
                }

            }
        };
        // All request parameters come from SessionImpl and Configuration when the call is made,
        // not from the context argument.
        SessionNetwork.profiles(activity.getApplicationContext(), authUrl, deviceKey, playerID, channelCode, gameCode, kakaoIDList, gameToken, httpAsyncTaskListener);
    }


    /**
     * Three-stage chain: registered friends, then server player-ID lookup, then invitable friends.
     * The listener is called exactly once, either from the first failing stage or from the
     * invitable step with the stored appBuddyList and buddyList fields.
     */
    @Override
    public void requestFriends(Context context, final Kakao.RequestFriendsListener requestFriendsListener) {
        // The listener is used without null checks below, so a null listener stops the whole
        // request here.
        if( null == requestFriendsListener ){
            Log.e(TAG, "requestFriendsListener is null");
            return;
        }

        // Last stage of the chain. It runs only after the fields have been set by the lookup
        // callback or by the empty-registered branch.
        ResponseCallback<FriendsResponse> requestInvitableFriendsResponseCallback = new ResponseCallback<FriendsResponse>(){
            @Override
            public void onSuccess(FriendsResponse friendsResponse) {
                Log.v(TAG, "GameAPI.requestInvitableFriends onSuccess "+friendsResponse);
                if(friendsResponse != null) {
                    List<FriendInfo> friendInfoList = friendsResponse.getFriendInfoList();
                    for (FriendInfo friendInfo: friendInfoList) {
                        Kakao.KakaoProfile kakaoProfile = new Kakao.KakaoProfile(friendInfo);
                        // Appends to the buddyList field, so invitable friends follow the
                        // registered friends that have no player ID. With 3 registered friends (1
                        // with a player ID) and 5 invitable friends, the listener gets 1 app buddy
                        // and 2 + 5 = 7 other buddies.
                        buddyList.add(kakaoProfile);
                    }
                    // Records the two list sizes for the Kakao channel before the listener is
                    // called.
                    ZalvovanLog.getBuddyList(appBuddyList.size(), buddyList.size(), Channel.Kakao);
                    Result result = new Result(0, "Success");
                    requestFriendsListener.onReceived(result, appBuddyList, buddyList);
                }
                else{
                    Result result = new Result(65537, "GameAPI.requestInvitableFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.v(TAG, "GameAPI.requestInvitableFriends onFailure "+errorResult);
                if(errorResult == null){
                    Result result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
                else{
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
            }
        };

        // Joins the server lookup to the invitable-friends request. A failure stops the chain and
        // forwards the empty lists.
        RequestPlayerIDFromKakaoID requestPlayerIDFromKakaoID = new RequestPlayerIDFromKakaoID() {
            @Override
            public void onReceived(Result result, List<Kakao.KakaoProfile> appBuddyList, List<Kakao.KakaoProfile> buddyList) {
                if (!result.isSuccess()) {
                    requestFriendsListener.onReceived(result, appBuddyList, buddyList);
                    return;
                }
                // The fields must be set before requestInvitableFriends, because its success
                // callback appends to and reports these fields.
                KakaoImplVer2.this.appBuddyList = appBuddyList;
                KakaoImplVer2.this.buddyList = buddyList;
                // Requests invitable friends with the same context arguments, 0 and 2000, that the
                // registered-friends request uses.
                GameAPI.requestInvitableFriends(requestInvitableFriendsResponseCallback, InvitableFriendContext.createContext(0, 2000));
            }
        };

        ResponseCallback<FriendsResponse> requestRegisteredFriendsResponseCallback = new ResponseCallback<FriendsResponse>(){
            @Override
            public void onSuccess(FriendsResponse friendsResponse) {
                Log.v(TAG, "GameAPI.requestRegisteredFriends onSuccess "+friendsResponse);
                if(friendsResponse == null) {
                    Result result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }else {
                    List<FriendInfo> friendInfoList = friendsResponse.getFriendInfoList();
                    // The server lookup is skipped when there are no registered friends. A null
                    // list is treated the same as an empty one.
                    if (friendInfoList != null && friendInfoList.size() > 0) {
                        requestPlayerIDFromKakaoID(friendInfoList, requestPlayerIDFromKakaoID);
                    }else{
                        // Fresh lists keep results from an earlier requestFriends call from
                        // reaching this listener.
                        appBuddyList = new ArrayList<Kakao.KakaoProfile>();
                        buddyList = new ArrayList<Kakao.KakaoProfile>();
                        GameAPI.requestInvitableFriends(requestInvitableFriendsResponseCallback, InvitableFriendContext.createContext(0, 2000));
                    }
                }
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.e(TAG, "GameAPI.requestRegisteredFriends onFailure "+errorResult);
                if(errorResult == null){
                    Result result = new Result(65537, "GameAPI.requestRegisteredFriends. received onFailure callback. but errorResult is null");
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
                else{
                    Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                    requestFriendsListener.onReceived(result, new ArrayList<Kakao.KakaoProfile>(), new ArrayList<Kakao.KakaoProfile>());
                }
            }
        };

        // Starts the chain. The callbacks above run only after this request answers.
        GameAPI.requestRegisteredFriends(requestRegisteredFriendsResponseCallback, RegisteredFriendContext.createContext(0, 2000));

    }


    /**
     * Sends a KakaoTalk message to one friend. The kind of message depends on whether the friend
     * has registered the app and whether an image is supplied. Each outcome calls
     * sendMessageCallback once when it is not null.
     */
    @Override
    public void sendMessage(Context context, Kakao.KakaoProfile receiver, final String templateId, Bitmap image, String executeUrl, Map<String, String> params, final Kakao.SendMessageListener sendMessageCallback) {
        // A missing receiver is reported with code 196610, and no SDK call is made.
        if( null == receiver ){
            String errorMessage = "receiver is null";
            Log.e(TAG, errorMessage);

            if(sendMessageCallback != null) {
                Result result = new Result(196610, errorMessage);
                sendMessageCallback.onSend(result);
            }
            return;
        }

        // The SDK send calls need the FriendInfo held by the profile. A profile without one is
        // rejected with the same 196610 code.
        FriendInfo friendInfo = receiver.getFriendInfo();
        if( null == friendInfo ) {
            String errorMessage = "kakaoProfile is modified? friendInfo is null";
            Log.e(TAG, errorMessage);

            if(sendMessageCallback != null) {
                Result result = new Result(196610, errorMessage);
                sendMessageCallback.onSend(result);
            }
            return;
        }

        // One callback serves all three send paths. Every SDK outcome becomes a Result, and a null
        // ErrorResult falls back to code 65538 with the callback name.
        TalkResponseCallback<Boolean> talkResponseCallback = new TalkResponseCallback<Boolean>() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.e(TAG, "talkResponseCallback onSessionClosed "+errorResult);
                if (sendMessageCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        sendMessageCallback.onSend(result);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        sendMessageCallback.onSend(result);
                    }

                }
            }

            @Override
            public void onNotKakaoTalkUser() {
                Log.e(TAG, "talkResponseCallback onNotKakaoTalkUser");
                if (sendMessageCallback != null) {
                    Result result = new Result(65538, "onNotKakaoTalkUser");
                    sendMessageCallback.onSend(result);
                }
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.e(TAG, "talkResponseCallback onFailure "+errorResult);
                if (sendMessageCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onFailure");
                        sendMessageCallback.onSend(result);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        sendMessageCallback.onSend(result);
                    }
                }
            }

            @Override
            public void onSuccess(Boolean booleanResult) {
                Log.v(TAG, "talkResponseCallback onSuccess "+booleanResult);
                if (sendMessageCallback != null) {
                    Result result = new Result(0, "Success");
                    sendMessageCallback.onSend(result);
                }
            }

            @Override
            public void onNotSignedUp() {
                Log.e(TAG, "talkResponseCallback onNotSignedUp");
                if (sendMessageCallback != null) {
                    Result result = new Result(65538, "onNotSignedUp");
                    sendMessageCallback.onSend(result);
                }
            }
        };

        // App-registered friends get a game message, or an image message when a bitmap is given.
        // Friends without the app always get an invite message, and any image is ignored for them.
        if( friendInfo.isAppRegistered() ) {
            if( image == null ) {
                Log.v(TAG, "GameAPI.requestSendGameMessage");
                GameAPI.requestSendGameMessage(talkResponseCallback, friendInfo, templateId, params);
            } else {
                Log.v(TAG, "GameAPI.requestSendImageMessage");
                GameAPI.requestSendImageMessage(talkResponseCallback, friendInfo, templateId, params, image);
            }
        } else {
            Log.v(TAG, "GameAPI.requestSendInviteMessage");
            GameAPI.requestSendInviteMessage(talkResponseCallback, friendInfo, templateId, params);
        }
    }

    /**
     * Makes no SDK call. When a listener is given, it reports code 196611 with a fixed message.
     */
    @Override
    public void postStory(Activity activity, Bitmap bitmap, String title, String description, final Kakao.PostStoryListener postStoryListener) {
        if(postStoryListener != null) {
            String errorMessage = "Kakao SDK is not included.";
            Result result = new Result(196611, errorMessage);
            postStoryListener.onPost(result);
        }
    }

    /**
     * Posts a story from a template through GameAPI and reports success or the SDK error to the
     * listener when one is given.
     */
    @Override
    public void postStory(String templateID, String content, final Kakao.PostStoryListener postStoryListener) {
        // A null content value is replaced with an empty string before it is passed to
        // requestPostStory.
        if (content == null) {
            content = "";
        }

        GameAPI.requestPostStory(new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.v(TAG, "requestPostStory onSuccess"+result);

                if (postStoryListener != null) {
                    Result result1 = new Result(0, "Success");
                    postStoryListener.onPost(result1);
                }
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.e(TAG, "requestPostStory onFailure"+errorResult);

                if(postStoryListener != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onFailure");
                        postStoryListener.onPost(result);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        postStoryListener.onPost(result);
                    }

                }
            }
        }, templateID, content);
    }

    /**
     * Unlinks the user from the app through GameAPI. Stored channel data is cleared only when the
     * unlink succeeds.
     */
    @Override
    public void unregister(Context context, final Kakao.UnregisterListener unregisterCallback) {
        GameAPI.requestUnlink(new UnLinkResponseCallback() {
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Log.e(TAG, "unregister onSessionClosed"+errorResult);
                if(unregisterCallback != null) {
                    if(errorResult == null) {
                        Result result = new Result(65538, "onSessionClosed");
                        unregisterCallback.onUnregister(result);
                    }else {
                        Result result = new Result("KAKAO_DOMAIN", errorResult.getErrorCode(), errorResult.getErrorMessage());
                        unregisterCallback.onUnregister(result);
                    }

                }
            }

            @Override
            public void onNotSignedUp() {
                Log.e(TAG, "unregister onNotSignedUp");
                if(unregisterCallback != null) {
                    Result result = new Result(65538, "onNotSignedUp");
                    unregisterCallback.onUnregister(result);
                }
            }

            @Override
            public void onSuccess(Long result) {
                Log.v(TAG, "unregister onSuccess"+result);
                // Cleared only on success. On a closed session or a not-signed-up user, the stored
                // Kakao channel ID and token are kept.
                SessionDataManager.setChannelID(context, Channel.Kakao, null);
                SessionDataManager.setChannelToken(context, Channel.Kakao, null);
                if(unregisterCallback != null) {
                    Result result1 = new Result(0, "Success");
                    unregisterCallback.onUnregister(result1);
                }
            }
        });
    }

    /**
     * Only request code 1 is forwarded to the Kakao session. That is how the KakaoTalk login
     * started in signIn completes, and every other request code is ignored.
     */
    @Override
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

	/**
	 * Builds a new map on each call. The access token comes from the current session, and
	 * kakao_game_user_id is null until a profile request has succeeded.
	 */
	@Override
	public Map<String, String> getChannelInfos() {
		Map<String, String> channelInfos = new HashMap<String, String>();
		
		channelInfos.put("kakao_access_token", getAccessToken());
		channelInfos.put("kakao_game_user_id", kakaoGameID);
        channelInfos.put("kakao_client_id", "kakao_client_id");
        channelInfos.put("kakao_sdkver", "kakao_sdkver");

		return channelInfos;
	}
}
