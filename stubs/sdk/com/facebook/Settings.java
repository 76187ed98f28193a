// Stand-in for the Facebook SDK type com.facebook.Settings, written for this project so its code
// can run; it is not the real SDK.
package com.facebook;

/**
 * Settings of the Facebook SDK; here only its version.
 */
public final class Settings {
    private static final String SDK_VERSION = "3.23.1";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
