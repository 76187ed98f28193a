// Stand-in for the Naver login SDK type com.nhn.android.naverlogin.util.DeviceAppInfo, written
// for this project so its code can run; it is not the real SDK.
package com.nhn.android.naverlogin.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the apps on the device.
 */
public class DeviceAppInfo {
    public static boolean isAppExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
