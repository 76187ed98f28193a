// Stand-in for the Naver login SDK type com.nhn.android.naverlogin.OAuthLoginHandler, written for
// this project so its code can run; it is not the real SDK.
package com.nhn.android.naverlogin;

/**
 * Told whether a login started by OAuthLogin.startOauthLoginActivity succeeded.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
