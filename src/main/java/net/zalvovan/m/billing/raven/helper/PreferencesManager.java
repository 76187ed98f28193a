package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches SharedPreferences instances by name and reads and writes string values.
 */
public class PreferencesManager {

    /**
     * Shared static cache keyed by name; the first Context that requests a name decides the
     * instance kept for it. Not synchronized.
     */
    private static Map<String, SharedPreferences> preferencesFactory = new HashMap<String, SharedPreferences>();

    /**
     * PreferencesManager create method
     *
     * @param context Context
     * @param name    String
     * @return SharedPreferences
     */
    public static SharedPreferences create(Context context, String name) {
        if (context == null) {
            return null;
        }

        // A null or empty name (per Utility.isEmpty) skips the cache and returns the default
        // preferences of the context.
        if (!Utility.isEmpty(name)) {
            if (!preferencesFactory.containsKey(name)) {
                preferencesFactory.put(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
            }

            return preferencesFactory.get(name);
        }

        // The default preferences are not cached; they are fetched anew each time.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * PreferencesManager update method
     *
     * @param preferences SharedPreferences
     * @param key         String
     * @param value       String
     * @return boolean
     */
    public static boolean update(SharedPreferences preferences, String key, String value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and its result is ignored, so true only means
            // preferences was non-null.
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * PreferencesManager update method
     *
     * @param context Context
     * @param name    String
     * @param key     String
     * @param value   String
     * @return boolean
     */
    public static boolean update(Context context, String name, String key, String value) {
        // Goes through create, so a null context returns false and an empty name writes to the
        // default preferences.
        SharedPreferences preferences = create(context, name);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * PreferencesManager read method
     *
     * @param preferences SharedPreferences
     * @param key         String
     * @return String
     */
    public static String read(SharedPreferences preferences, String key) {
        if (preferences != null) {
            // A missing key reads as ""; null is returned only when there are no preferences, so
            // callers can tell the two apart.
            return preferences.getString(key, "");
        }
        return null;
    }

    /**
     * PreferencesManager read method
     *
     * @param context Context
     * @param name    String
     * @param key     String
     * @return String
     */
    public static String read(Context context, String name, String key) {
        SharedPreferences preferences = create(context, name);
        if (preferences != null) {
            return preferences.getString(key, "");
        }
        return null;
    }

    /**
     * PreferencesManager clear method
     *
     * @param preferences SharedPreferences
     * @param key         String
     * @return boolean
     */
    public static boolean clear(SharedPreferences preferences, String key) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing stores "" rather than removing the key, which read then reports the same as
            // a missing key.
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * PreferencesManager clear method
     *
     * @param context Context
     * @param name    String
     * @param key     String
     * @return boolean
     */
    public static boolean clear(Context context, String name, String key) {
        SharedPreferences preferences = create(context, name);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, "");
            editor.commit();
            return true;
        }
        return false;
    }
}
