// Stand-in for the Naver login SDK type com.nhn.android.naverlogin.OAuthLogin, written for this
// project so its code can run; it is not the real SDK.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Naver login. It keeps the one Naver account that a test or the start example gives it through
 * setAccount, signs that account in on startOauthLoginActivity, keeps its tokens and answers the
 * profile API for them.
 */
public class OAuthLogin {
    private static final long TOKEN_LIFETIME_SEC = 3600;
    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String clientSecret;

    private String accountId;
    private String accountNickname;
    private String accountProfileImage;

    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;

    public static OAuthLogin getInstance() {
        return instance;
    }

    /**
     * Sets the Naver account that signs in; with a null id nobody can sign in and the login is
     * cancelled by the user.
     */
    public static void setAccount(String id, String nickname, String profileImage) {
        synchronized (instance) {
            instance.accountId = id;
            instance.accountNickname = nickname;
            instance.accountProfileImage = profileImage;
        }
    }

    /**
     * Makes the access token now held stale, as when it has expired: requestApi answers the
     * expired-token reply for it until refreshAccessToken gives a new one.
     */
    public static void expireAccessToken() {
        synchronized (instance) {
            instance.expiresAt = 0;
        }
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Signs the account in and tells the handler; the refresh token of an earlier sign-in is
     * kept, the access token is new.
     */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;
        synchronized (this) {
            if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                lastErrorCode = OAuthErrorCode.CLIENT_ERROR_NO_CLIENTID;
                success = false;
            } else if (accountId == null) {
                lastErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
                success = false;
            } else {
                if (refreshToken == null) {
                    refreshToken = newToken();
                }
                issueAccessToken();
                lastErrorCode = OAuthErrorCode.NONE;
                success = true;
            }
        }
        // The handler runs before this method returns; the Naver SDK calls it only after its login
        // screen closes.
        handler.run(success);
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getRefreshToken(Context context) {
        return refreshToken;
    }

    /**
     * Seconds since the epoch at which the access token expires.
     */
    public synchronized long getExpiresAt(Context context) {
        return expiresAt;
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        refreshToken = null;
        expiresAt = 0;
    }

    /**
     * Gives a new access token for the refresh token held, or null when there is none.
     */
    public synchronized String refreshAccessToken(Context context) {
        if ((refreshToken == null) || (accountId == null)) {
            lastErrorCode = OAuthErrorCode.SERVER_ERROR_INVALID_GRANT;
            return null;
        }
        issueAccessToken();
        lastErrorCode = OAuthErrorCode.NONE;
        return accessToken;
    }

    /**
     * Answers as the profile API at url does: the account's profile for the current, unexpired
     * access token, the expired-token reply (result code "024") for any other token.
     */
    public synchronized String requestApi(Context context, String accessToken, String url) {
        // This stub makes no request and ignores url; the Naver SDK sends the request to url and
        // returns that reply.
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if ((accountId != null) && (accessToken != null) && accessToken.equals(this.accessToken)
                && (System.currentTimeMillis() / 1000 < expiresAt)) {
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("id", accountId);
            response.put("nickname", accountNickname);
            response.put("profile_image", accountProfileImage);
            reply.put("resultcode", "00");
            reply.put("message", "success");
            reply.put("response", new JSONObject(response));
        } else {
            reply.put("resultcode", "024");
            reply.put("message", "Authentication failed");
        }
        return new JSONObject(reply).toString();
    }

    private void issueAccessToken() {
        accessToken = newToken();
        expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SEC;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
