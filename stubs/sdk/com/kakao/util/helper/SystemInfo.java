/*
 * Stand-in for the Kakao SDK type com.kakao.util.helper.SystemInfo,
 * written for this project so its code can run. It is not the real SDK.
 */
package com.kakao.util.helper;

import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device, as the header sent with the SDK's requests.
 */
public class SystemInfo {
    public static String getKAHeader() {
        return "os/android-" + Build.VERSION.SDK_INT
                + " lang/" + Locale.getDefault().toLanguageTag()
                + " device/" + Build.MODEL;
    }
}
