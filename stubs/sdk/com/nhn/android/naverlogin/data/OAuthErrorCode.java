// Stand-in for the Naver login SDK type com.nhn.android.naverlogin.data.OAuthErrorCode, written
// for this project so its code can run; it is not the real SDK.
package com.nhn.android.naverlogin.data;

/**
 * Why the last login or token call failed.
 */
public enum OAuthErrorCode {
    NONE,
    CLIENT_ERROR_NO_CLIENTID,
    CLIENT_USER_CANCEL,
    SERVER_ERROR_INVALID_GRANT
}
