package net.zalvovan.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import net.zalvovan.Log;

/**
 * Actions started from the SDK's dialogs.
 */
public class DialogUtility {
    private static final String TAG = DialogUtility.class.getName();

    /**
     * Starts the game packageName when it is installed, else opens gameUrl (e.g. its store
     * page). ExitDialog passes 0 and null for the last two arguments, which are not used.
     */
    public static void showRunorInstallGame(Activity activity, String gameUrl, String packageName, int unusedFlag, Object unusedData) {
        // Null when the package is not installed or has no launcher activity. gameUrl is opened
        // instead.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.i(TAG, packageName + " is not installed, opening " + gameUrl);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl));
        }
        try {
            // When nothing handles the intent, it is only logged and the caller learns nothing.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
        }
    }
}
