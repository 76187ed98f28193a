package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import net.zalvovan.m.billing.raven.refer.IAPConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device model, OS version, locale and device key, read once when made.
 */
public class DeviceInfo {
    private String deviceModel;
    private String osVersion;
    private String language;
    private String country;
    private String deviceKey;

    /**
     * Only the first locale of the configuration is read, so with several languages set only the
     * top one is reported. Made through DeviceManager.getDeviceInfo.
     */
    DeviceInfo(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);

        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        language = locale.getLanguage();
        country = locale.getCountry();
        deviceKey = NmsUtility.getDeviceKey();
    }

    /**
     * Returns a new object on every call, so callers may add their own fields to it.
     *
     * @return JSONObject
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("deviceModel", deviceModel);
        obj.put("osVersion", osVersion);
        obj.put("language", language);
        obj.put("country", country);
        // Only this key comes from IAPConsts; the other keys are fixed strings here.
        obj.put(IAPConsts.KEY_NMDEVICE_KEY, deviceKey);

        return obj;
    }

    /**
     * Language and country joined by "_", e.g. "ko_KR"; only the language when no country is set.
     *
     * @return String
     */
    public String getCultureCode() {
        // Locale.getCountry gives "" rather than null when no country is set, so a bare "en"
        // locale returns "en".
        if (country.length() == 0) {
            return language;
        }
        return language + "_" + country;
    }
}
