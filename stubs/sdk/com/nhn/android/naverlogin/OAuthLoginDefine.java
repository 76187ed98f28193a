// Stand-in for the Naver login SDK type com.nhn.android.naverlogin.OAuthLoginDefine, written for
// this project so its code can run; it is not the real SDK.
package com.nhn.android.naverlogin;

/**
 * Settings of the login SDK.
 */
public class OAuthLoginDefine {
    /**
     * Timeout of the SDK's requests, in milliseconds.
     */
    public static int TIMEOUT = 10000;
}
