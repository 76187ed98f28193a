/*
 * Stand-in for the Kakao SDK type com.kakao.auth.AuthType,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

/**
 * How Session.open signs the user in.
 */
public enum AuthType {
    KAKAO_TALK
}
