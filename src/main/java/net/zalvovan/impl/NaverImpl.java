/*
 * Wraps the Naver OAuthLogin SDK in one process-wide instance that keeps the login tokens in
 * fields. The SDK is set up from three string resources, then signIn or autoSignIn starts the SDK
 * login activity, and the matching OAuthLoginHandler copies the tokens out of the SDK through the
 * saved context. After an interactive login, loginHandler fetches the profile on SessionImpl's
 * thread pool and only then answers the caller; a profile response with code 24 triggers a token
 * refresh and a repeated request. Profile results are delivered on the UI thread of SessionImpl's
 * activity when one is set.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginDefine;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.util.DeviceAppInfo;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Naver;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.util.Utils;

public class NaverImpl {
    private static final String TAG = "NaverImpl";

    /**
     * Names of the string resources createOAuthInstance looks up; each must exist and be non-empty
     * before the SDK is initialized.
     */
    private static final String KEY_CLIENT_ID = "naverClientId";
    private static final String KEY_CLIENT_SECRET = "naverClientSecret";
    private static final String KEY_CALLBACK_URL = "naverCallbackURL";

    /**
     * onActivityResult only acts while this is true.
     */
    public boolean isInstalledNaver;

    /**
     * Pending interactive sign-in callback: signIn stores it, and loginHandler or onActivityResult
     * clears it after answering, so those paths answer one attempt at most once.
     */
    private SignInCallback loginCallback;
    /**
     * Set by autoSignIn and kept afterwards, so autoSignInHandler reports to the most recent
     * caller.
     */
    private AutoSignInCallback autoSignInCallback;

    private OAuthLogin oAuthLoginInstance;

    /**
     * Copied from the SDK after a login or refresh; requestMyProfile refuses to run while
     * accessToken is null, and signOut clears both tokens but not expiresAt.
     */
    private String accessToken;
    private String refreshToken;
    private long expiresAt;

    /**
     * Activity saved by signIn or autoSignIn; the login handlers and the background profile and
     * refresh requests pass it to the SDK, so one of those calls must run first.
     */
    private Context context;

    /**
     * Completion handler for the interactive login started by signIn. On success it copies tokens
     * and expiry, then requests the profile so the caller gets the user ID along with the token;
     * if that request fails, both come back null even though a token was stored.
     */
    private OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean isSuccess) {
            if (isSuccess) {
                accessToken = oAuthLoginInstance.getAccessToken(context);
                refreshToken = oAuthLoginInstance.getRefreshToken(context);
                expiresAt = oAuthLoginInstance.getExpiresAt(context);

                Log.d(TAG, "accessToken received: " + (accessToken != null));
                Log.d(TAG, "refreshToken received: " + (refreshToken != null));
                Log.d(TAG, "expiresAt: " + expiresAt);

                // The callback is answered from inside this listener, so it runs on the UI thread
                // of SessionImpl's activity when one is set.
                requestMyProfile(new Naver.RequestMyProfileListener() {
                    @Override
                    public void onReceived(Result result, Naver.NaverProfile naverProfile) {
                        if (loginCallback != null) {
                            if (result.isSuccess()) {
                                loginCallback.onSignIn(result, naverProfile.getNaverID(), accessToken);
                            } else {
                                loginCallback.onSignIn(result, null, null);
                            }
                            loginCallback = null;
                        }
                    }
                });
            } else {
                OAuthErrorCode oAuthErrorCode = oAuthLoginInstance.getLastErrorCode(context);
                Log.e(TAG, "Fail to signIn : " + oAuthErrorCode);
                if (loginCallback != null) {
                    Result result;
                    // Only a user cancel gets its own code, 131073; every other SDK error becomes
                    // 65538.
                    if (OAuthErrorCode.CLIENT_USER_CANCEL.equals(oAuthErrorCode)) {
                        result = new Result(131073, "Try naver login, but user canceled.");
                    }
                    else {
                        result = new Result(65538, "Naver signin fail.");
                    }
                    loginCallback.onSignIn(result, null, null);
                    loginCallback = null;
                }
            }
        }
    };

    public boolean initialize(Activity activity) {
        Result result = createOAuthInstance(activity);

        return result.isSuccess();
    }

    /**
     * Checks client ID, client secret and callback URL in that order, and returns a 196610 Result
     * naming the first one whose resource id is 0 or whose value is empty. Only when all three
     * pass does it init the SDK singleton, with the application name as client name, and return
     * code 0. Example: a set naverClientId with an empty naverClientSecret gives the
     * naverClientSecret message, and oAuthLoginInstance keeps its previous value.
     */
    private Result createOAuthInstance(Activity activity) {
        Result result;
        int clientIdResId = Utils.getResourceId(activity, "string", KEY_CLIENT_ID);
        if (clientIdResId == 0) {
            result = new Result(196610, "Check naverClientId on your 'res/string'");
        } else {

            String clientId = activity.getResources().getString(clientIdResId);
            if (TextUtils.isEmpty(clientId)) {
                result = new Result(196610, "Check naverClientId on your 'res/string'");
            } else {
                int clientSecretResId = Utils.getResourceId(activity, "string", KEY_CLIENT_SECRET);
                if (clientSecretResId == 0) {
                    result = new Result(196610, "Check naverClientSecret on your 'res/string'");
                } else {
                    String clientSecret = activity.getResources().getString(clientSecretResId);
                    if (TextUtils.isEmpty(clientSecret)) {
                        result = new Result(196610, "Check naverClientSecret on your 'res/string'");
                    } else {
                        int callbackUrlResId = Utils.getResourceId(activity, "string", KEY_CALLBACK_URL);
                        if (callbackUrlResId == 0) {
                            result = new Result(196610, "Check naverCallbackURL on your 'res/string'");
                        } else {
                            String callbackUrl = activity.getResources().getString(callbackUrlResId);
                            if (TextUtils.isEmpty(callbackUrl)) {
                                result = new Result(196610, "Check naverCallbackURL on your 'res/string'");
                            } else {
                                String clientName = Utils.getApplicationName(activity);
                                oAuthLoginInstance = OAuthLogin.getInstance();
                                oAuthLoginInstance.init(activity, clientId, clientSecret, clientName, callbackUrl);
                                result = new Result(0, "Success");
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null callback makes the whole call a no-op. The callback is stored before any check, so an
     * early failure answers it directly while loginCallback still holds it.
     */
    public void signIn(Activity activity, SignInCallback signInCallback) {
        if (signInCallback != null) {
            loginCallback = signInCallback;

            boolean isExistNaverSDK = Utils.checkSDK(Channel.Naver);
            if (!isExistNaverSDK) {
                Result result = new Result(196611, "Naver SDK is not included.");
                signInCallback.onSignIn(result, null, null);
            } else {
                // Multiplies the configured seconds by 1000 before writing the SDK-wide timeout,
                // so 10 becomes 10000.
                OAuthLoginDefine.TIMEOUT = Configuration.getHttpTimeOutSec() * 1000;
                if (activity == null) {
                    Result result = new Result(196610, "Check your parameter on 'activity'");
                    signInCallback.onSignIn(result, null, null);
                } else {
                    context = activity;

                    // The SDK is built here only when no earlier initialize or sign-in created it;
                    // an existing instance is reused without rereading the resources.
                    if (oAuthLoginInstance == null) {
                        Result result = createOAuthInstance(activity);
                        if (result.getCode() != 0) {
                            signInCallback.onSignIn(result, null, null);
                            return;
                        }
                    }
                    oAuthLoginInstance.startOauthLoginActivity(activity, loginHandler);
                }
            }
        }
    }


    /**
     * Handler for autoSignIn. Unlike loginHandler, it saves the access token through
     * SessionDataManager and reports only a Result, without fetching the profile; any failure
     * becomes code 65538.
     */
    private OAuthLoginHandler autoSignInHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean isSuccess) {
            Log.v(TAG, "autoSignInHandler. run. isSuccess : " + isSuccess);

            if (isSuccess) {
                accessToken = oAuthLoginInstance.getAccessToken(context);
                Log.v(TAG, "accessToken received : " + (accessToken != null));
                refreshToken = oAuthLoginInstance.getRefreshToken(context);
                expiresAt = oAuthLoginInstance.getExpiresAt(context);

                SessionDataManager.setChannelToken(context, Channel.Naver, accessToken);

                if (autoSignInCallback != null) {
                    Result result = new Result(0, "Success");
                    autoSignInCallback.onSignIn(result);
                }
            } else {
                if (autoSignInCallback != null) {
                    Result result = new Result(65538, "Naver autoSignInHandler return isSuccess false");
                    autoSignInCallback.onSignIn(result);
                }
            }

        }
    };

    /**
     * Unlike signIn, it reruns createOAuthInstance whenever the activity is valid, and it starts
     * the login activity through runOnUiThread. A null callback is accepted; failures are then
     * only logged.
     */
    public void autoSignIn(final Activity activity, AutoSignInCallback callback) {
        Log.v(TAG, "autoSignIn");

        boolean isExistNaverSDK = Utils.checkSDK(Channel.Naver);
        if (!isExistNaverSDK) {
            Log.w(TAG, "Naver SDK is not included.");
            if (callback != null) {
                Result result = new Result(196611, "Naver SDK is not included.");
                callback.onSignIn(result);
            }
        } else {
            OAuthLoginDefine.TIMEOUT = Configuration.getHttpTimeOutSec() * 1000;
            Log.v(TAG, "autoSignIn. activity : " + activity);
            if (activity == null) {
                Log.e(TAG, "Check your parameter on 'activity'");
                if (callback != null) {
                    Result result = new Result(196610, "Check your parameter on 'activity'");
                    callback.onSignIn(result);
                }
            } else {
                context = activity;
                autoSignInCallback = callback;
                Result result = createOAuthInstance(activity);
                if (result.getCode() == 0) {
                    activity.runOnUiThread(new Runnable(){
                        public void run() {
                            oAuthLoginInstance.startOauthLoginActivity(activity, autoSignInHandler);

                        }
                    });
                } else {
                    Log.e(TAG, "Fail to auto signIn.");
                    if (autoSignInCallback != null) {
                        autoSignInCallback.onSignIn(result);
                    }
                }
            }
        }
    }

    public void signOut(Context context, SignOutListener signOutCallback) {
        boolean isExistNaverSDK = Utils.checkSDK(Channel.Naver);
        if (isExistNaverSDK) {
            // This assumes the instance exists, through a successful initialize or an earlier sign-in. The
            // listener is required here, and it is never called when the SDK is absent.
            oAuthLoginInstance.logout(context);

            // Only the cached tokens are cleared here; expiresAt and any token saved through
            // SessionDataManager are left as they were.
            accessToken = null;
            refreshToken = null;

            Result result = new Result(0, "Success");
            signOutCallback.onSignOut(result);
        }
    }

    /**
     * Runs the listener on the UI thread of SessionImpl's current activity when there is one,
     * otherwise directly on the calling thread. The listener must be non-null.
     */
    private void responseRequestMyProfile(Naver.RequestMyProfileListener listener, final Result result, final Naver.NaverProfile profile) {
        Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            listener.onReceived(result, profile);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, profile);
                }
            });
        }
    }

    /**
     * Refreshes on the shared thread pool. On success it calls requestMyProfile again with the
     * same listener, which queues a fresh profile request.
     */
    private void refreshAccessToken(final Naver.RequestMyProfileListener listener) {
        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                accessToken = oAuthLoginInstance.refreshAccessToken(context);

                SessionDataManager.setChannelToken(context, Channel.Naver, accessToken);

                if (accessToken != null) {
                    requestMyProfile(listener);
                } else {
                    Result result = new Result(65538, "Fail to Naver access token refreshed.");
                    responseRequestMyProfile(listener, result, null);
                }
            }
        });
    }

    /**
     * Needs a cached token, an SDK instance and the context from a sign-in. On a pool thread it
     * requests the URL registered as naverProfileUrl, parses the body into a NaverProfile and
     * branches on that profile's result code.
     */
    public void requestMyProfile(final Naver.RequestMyProfileListener listener) {
        if (accessToken == null) {
            Result result = new Result(196609, "'AccessToken' is null. You have to authenticate first.");
            responseRequestMyProfile(listener, result, null);
        } else {
            SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    String url = SessionImpl.getInstance().getUrl("naverProfileUrl");
                    String profile = oAuthLoginInstance.requestApi(context, accessToken, url);
                    Log.v(TAG, "profile: " + profile);
                    if (listener != null) {
                        // An empty or null body still comes with an empty NaverProfile, never
                        // null, alongside the failure.
                        if (TextUtils.isEmpty(profile)) {
                            Result result = new Result("NAVER_DOMAIN", 65538, "Naver profile is null or empty.");
                            responseRequestMyProfile(listener, result, new Naver.NaverProfile());
                        } else {
                            Naver.NaverProfile naverProfile = new Naver.NaverProfile(profile);
                            String resultCode = naverProfile.getResultCode();

                            // -1 marks a missing or non-digit code and falls through to the
                            // generic failure branch. Examples: "00" parses to 0 and succeeds,
                            // "024" parses to 24 and triggers a refresh, and "E1" stays -1.
                            int errorCode = -1;
                            if (!TextUtils.isEmpty(resultCode) && TextUtils.isDigitsOnly(resultCode)) {
                                errorCode = Integer.parseInt(resultCode);
                            }

                            if (errorCode == 0) {
                                Result result = new Result(0, "Success");
                                naverProfile.setPlayerID(Session.getInstance().getPlayerID());
                                responseRequestMyProfile(listener, result, naverProfile);
                            } else if (24 == errorCode) {
                                // refresh the access token, then request the profile again
                                refreshAccessToken(listener);
                            } else {
                                // The raw code string becomes the message, and the parsed profile
                                // is still passed on.
                                Result result = new Result(65538, naverProfile.getResultCode());
                                responseRequestMyProfile(listener, result, naverProfile);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs every call but acts only while isInstalledNaver is true. A pending interactive sign-in
     * is then failed with code 65538, with a message that depends on whether the
     * com.nhn.android.search package is installed, and the callback is cleared.
     */
    public void onActivityResult(Context context, final int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "[onActivityResult] requestCode: " + requestCode + " resultCode: " + resultCode);

        if (NaverImpl.getInstance().isInstalledNaver) {
            if (DeviceAppInfo.isAppExist(context, "com.nhn.android.search")) {
                if (loginCallback != null) {
                    Result result = new Result(65538, "Naver app is installed. Try login.");
                    loginCallback.onSignIn(result, null, null);
                    loginCallback = null;
                }
            } else {
                if (loginCallback != null) {
                    Result result = new Result(65538, "Naver app is not installed. Try login again.");
                    loginCallback.onSignIn(result, null, null);
                    loginCallback = null;
                }
            }
        }
    }

    /**
     * Holder-class idiom: JVM class initialization builds the instance once, on the first
     * getInstance call, without explicit locking.
     */
    private static class NaverImplHolder {
        static final NaverImpl instance = new NaverImpl();
    }

    public static NaverImpl getInstance() {
        return NaverImplHolder.instance;
    }

    /**
     * userId and token are both null on every failure path.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String userId, String token);
    }

    public interface SignOutListener {
        void onSignOut(Result result);
    }

    /**
     * Gets no token; on success autoSignInHandler has already cached it and saved it through
     * SessionDataManager.
     */
    public interface AutoSignInCallback {
        void onSignIn(Result result);
    }
}
