package net.zalvovan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: JSON to Map, SDK presence, resources and app meta-data.
 */
public class Utils {

    /**
     * Nested objects become maps and arrays become lists.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // A HashMap, so key order is not kept. A JSON null stays JSONObject.NULL rather than
        // becoming null; for example, {"a":null} maps "a" to JSONObject.NULL.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Recursion depth equals the nesting depth of the JSON.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers, booleans and JSONObject.NULL are returned as the JSON library gives
        // them.
        return value;
    }

    /**
     * @return true when the channel's SDK is packaged with the app
     */
    public static boolean checkSDK(Channel channel) {
        try {
            // getPackageName() must name a class here. Class.forName also runs its static
            // initializer, and an Error thrown there is not caught.
            Class.forName(channel.getPackageName());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the ID of the app's resource with that type and name, 0 when there is none
     */
    public static int getResourceId(Context context, String defType, String name) {
        // Only the app's own package is searched, unless name is fully qualified as
        // package:type/entry.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The label may be a string resource, so it is localized. toString() turns the
        // CharSequence into a String.
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * @return the app's meta-data value as text, null when absent
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(key);
            // Any meta-data type becomes text: an integer 5 gives "5" and a boolean true gives
            // "true".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
