package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import java.lang.reflect.Method;

import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPConsts;

/**
 * Small helpers shared by the billing classes.
 */
public class Utility {

    /**
     * Advertising ID, "" until initADID has found one.
     */
    private static volatile String adid = "";
    /**
     * Guarded by the class lock in initADID, so only the first call starts a lookup thread.
     */
    private static boolean isAdidRequested = false;

    /**
     * Last ID handed out; at 0, so the first call returns the clock value.
     */
    private static long lastTransactionId = 0;

    /**
     * isEmpty
     *
     * @param s String
     * @return true when s is null or has no characters
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Reads a string meta-data value of the application from the manifest.
     *
     * @param context Context
     * @param key     String
     * @return String, null when the key is absent
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;

            if (metaData != null) {
                return metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * isDevZone
     *
     * @return true when the IAP zone is "dev"
     */
    public static boolean isDevZone() {
        // Constant first, so a null zone gives false instead of throwing.
        return IAPConsts.ZONE_TYPE__DEV.equals(IAP.getZone());
    }

    /**
     * Starts looking up the advertising ID of Google Play services once per process. The lookup
     * blocks, so it runs on its own thread; getADID gives "" until it has finished, and for good
     * when Google Play services is not packaged.
     *
     * @param context Context
     */
    public static void initADID(Context context) {
        // Check and set under one lock, so two threads calling at once cannot both start a lookup.
        // The flag stays set even when the lookup fails, so it is not retried in this process.
        synchronized (Utility.class) {
            if (isAdidRequested) {
                return;
            }
            isAdidRequested = true;
        }

        // The application context, so the lookup thread does not hold on to an activity passed in.
        final Context appContext = context.getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // adid is volatile, so getADID on other threads sees this value once it is
                // written.
                adid = loadADID(appContext);
            }
        }).start();
    }

    /**
     * Looked up by name so this library works when Google Play services is absent; a missing
     * class, missing method or failed call all yield "".
     */
    private static String loadADID(Context context) {
        String ret = "";

        try {
            Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (clazz != null) {
                Method methodGetInfo = clazz.getDeclaredMethod("getAdvertisingIdInfo", Context.class);

                if (methodGetInfo != null) {
                    // Static method, hence the null receiver.
                    Object info = methodGetInfo.invoke(null, context);

                    if (info != null) {
                        Method methodGetId = info.getClass().getMethod("getId");
                        ret = (String) methodGetId.invoke(info);
                    }
                }
            }
        } catch (Exception e) {
            IAP.logIAP("Utility", "ADID not available : " + e);
        }

        // A null ID from getId is turned into "", so getADID never returns null.
        if (ret == null) {
            ret = "";
        }

        return ret;
    }

    /**
     * getADID
     *
     * @return String, "" when no advertising ID is known
     */
    public static String getADID() {
        return adid;
    }

    /**
     * setActivityBackgroundColor
     *
     * @param activity Activity
     * @param color    int
     */
    public static void setActivityBackgroundColor(Activity activity, int color) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Gives an ID that no earlier call in this process gave: the current time in milliseconds, or
     * one more than the last ID when the clock has not moved on.
     *
     * @return long
     */
    public static synchronized long generateTransactionId() {
        long id = System.currentTimeMillis();

        // Keeps IDs strictly rising when the clock repeats or steps back: with the clock at 1000
        // for two calls, the second gives 1001.
        if (id <= lastTransactionId) {
            id = lastTransactionId + 1;
        }
        lastTransactionId = id;

        return id;
    }
}
