package net.zalvovan.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Log;
import net.zalvovan.core.HttpAsyncTask;

/**
 * Calls of the game server.
 */
public class SessionNetwork {
    private static final String TAG = "SessionNetwork";

    private static final String PROFILES_PATH = "/profiles";

    /**
     * Asks the game server for the players of the given channel IDs. The reply body goes to the
     * listener as it came: {"resultCode":200,"resultData":{"players":[{"playerId":..,<id key>:..}]}}.
     */
    public static void profiles(Context context, String authUrl, String deviceKey, String playerID, String channelCode, String gameCode, List<String> channelIDList, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        // LinkedHashMap keeps the fields in the request body in this order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("deviceKey", deviceKey);
        params.put("playerId", playerID);
        params.put("channelCode", channelCode);
        params.put("gameCode", gameCode);
        // The IDs are joined with ',', for example ["a","b"] gives "a,b". An empty list sends an
        // empty value.
        params.put("channelIds", TextUtils.join(",", channelIDList));
        params.put("gameToken", gameToken);

        // authUrl is used as given, so a trailing '/' would give "//profiles".
        String url = authUrl + PROFILES_PATH;
        // Logs only the number of IDs, not the IDs themselves.
        Log.v(TAG, "profiles " + url + " channelCode : " + channelCode + ", channelIds : " + channelIDList.size());

        new HttpAsyncTask(url, params, listener).execute();
    }
}
