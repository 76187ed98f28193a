/*
 * Stand-in for the Kakao SDK type com.kakao.auth.IApplicationConfig,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

/**
 * What the SDK asks of the app it runs in.
 */
public interface IApplicationConfig {
    Activity getTopActivity();

    Context getApplicationContext();
}
