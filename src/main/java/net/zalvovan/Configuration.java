/*
 * Serves app settings from two sources: a key/value map parsed from an XML resource and cached in
 * a static field, and a '&'-joined custom string read from SessionDataManager on every call, which
 * wins for the zone and log flags. setContext has to come before the first lookup. Otherwise
 * loadProperties sees a null context and an empty map is cached until setContext clears it. Access
 * to the context and the cached map goes through synchronized static methods.
 */
package net.zalvovan;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.impl.SessionDataManager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Settings of the host app, read from res/xml/nmconfiguration.xml
 * (&lt;properties&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/properties&gt;). The custom configuration kept by
 * SessionDataManager ("zone=..&amp;useLog=..&amp;useTraceLog=..") overrides those three keys.
 */
public class Configuration {
    private static final String TAG = "Configuration";

    private static final String SDK_VERSION = "1.0.0";
    private static final String CONFIGURATION_FILE = "nmconfiguration";
    private static final int DEFAULT_HTTP_TIME_OUT_SEC = 10;

    private static Context context;
    /**
     * Parsed XML values by tag name. Null means not loaded yet, so the next getProperty parses the
     * resource again.
     */
    private static Map<String, String> properties;

    public static synchronized void setContext(Context context) {
        Configuration.context = context;
        // read again from the new context on next use
        properties = null;
    }

    public static synchronized Context getContext() {
        return context;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getGameCode() {
        return getProperty("gameCode");
    }

    public static String getZone() {
        return getCustomProperty("zone");
    }

    public static boolean isUseLog() {
        // Only the text "true", in any letter case, turns logging on. A missing key gives null,
        // which parseBoolean reads as false.
        return Boolean.parseBoolean(getCustomProperty("useLog"));
    }

    public static boolean isUseTraceLog() {
        return Boolean.parseBoolean(getCustomProperty("useTraceLog"));
    }

    /**
     * The configured value, or 10 seconds when it is missing or not a number.
     */
    public static int getHttpTimeOutSec() {
        try {
            // A missing key gives null, which parseInt also rejects with NumberFormatException.
            // The value is in seconds, and HttpAsyncTask multiplies it by 1000.
            return Integer.parseInt(getProperty("httpTimeOutSec"));
        } catch (NumberFormatException e) {
            return DEFAULT_HTTP_TIME_OUT_SEC;
        }
    }

    /**
     * A game server URL by its key in nmconfiguration.xml, e.g. "authUrl".
     */
    public static String getUrl(String key) {
        return getProperty(key);
    }

    private static synchronized String getProperty(String key) {
        if (properties == null) {
            // Lazy load on first use after a context change. An empty result is cached too.
            properties = loadProperties(context);
        }
        return properties.get(key);
    }

    /**
     * Not synchronized itself: it reads the context through the synchronized getter and reads the
     * stored string again on each call.
     */
    private static String getCustomProperty(String key) {
        Context context = getContext();
        if (context != null) {
            String customConfiguration = SessionDataManager.getCustomConfiguration(context);
            if (!TextUtils.isEmpty(customConfiguration)) {
                for (String pair : customConfiguration.split("&")) {
                    int index = pair.indexOf('=');
                    // For "zone=kr&useLog=true" and key "useLog", the pair "useLog=true" has '='
                    // at index 6, so "true" is returned. A pair with no '=' or starting with '='
                    // is skipped, the first matching pair wins, and a key found in no pair falls
                    // back to the XML value.
                    if (index > 0 && key.equals(pair.substring(0, index))) {
                        return pair.substring(index + 1);
                    }
                }
            }
        }
        return getProperty(key);
    }

    /**
     * Log goes through this class, so failures here go straight to android.util.Log.
     */
    private static Map<String, String> loadProperties(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        if (context == null) {
            return map;
        }

        // getIdentifier returns 0 when no such resource exists in the app's package.
        int resourceId = context.getResources().getIdentifier(CONFIGURATION_FILE, "xml", context.getPackageName());
        if (resourceId == 0) {
            android.util.Log.w(TAG, "res/xml/nmconfiguration.xml file is not found.");
            return map;
        }

        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Each start tag names the key for the text that follows it.
                if (eventType == XmlPullParser.START_TAG) {
                    key = parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (key != null) {
                        // A repeated tag overwrites the earlier value.
                        map.put(key, parser.getText().trim());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the key means text after a closing tag is not stored under the tag
                    // just closed.
                    key = null;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Entries read before the error stay in the returned map, and that partial map is
            // cached.
            android.util.Log.w(TAG, "nmconfiguration.xml file parsing fail.", e);
        } finally {
            parser.close();
        }
        return map;
    }
}
