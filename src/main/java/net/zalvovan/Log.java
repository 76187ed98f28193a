/*
 * Gates SDK logging on Configuration flags that are read again on every call, so a change to the
 * custom configuration applies from the next message. The level methods pass straight to the
 * platform log when useLog is on. The three API methods build one "[kind] method\ntext" message,
 * log it at debug level and, when useTraceLog is on, prefix a timestamp and append it to the trace
 * file through LogImpl.
 */
package net.zalvovan;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalvovan.impl.LogImpl;

/**
 * The SDK's log. Messages go to android.util.Log while useLog is on; the API calls, callbacks and
 * returns are also appended to the trace log while useTraceLog is on.
 */
public class Log {
    private static final String API_TAG = "ZalvovanAPI";

    public static void v(String tag, String msg) {
        if (Configuration.isUseLog()) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Configuration.isUseLog()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Configuration.isUseLog()) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Configuration.isUseLog()) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Configuration.isUseLog()) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void APICalled(String method, String params) {
        api("Called", method, params);
    }

    public static void APICallback(String method, String params) {
        api("Callback", method, params);
    }

    public static void APIReturn(String method, String returnValue) {
        api("Return", method, returnValue);
    }

    private static void api(String kind, String method, String text) {
        String message = "[" + kind + "] " + method + "\n" + text;
        // Goes through d, so the API message reaches logcat only when useLog is on, separately
        // from whether it is traced.
        d(API_TAG, message);

        if (Configuration.isUseTraceLog()) {
            Context context = Configuration.getContext();
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. The pattern
            // keeps milliseconds.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Uses the context that Configuration holds. The trailing newline keeps appended
            // entries on separate lines.
            LogImpl.getInstance().writeTraceLog(context, time + " " + message + "\n");
        }
    }
}
