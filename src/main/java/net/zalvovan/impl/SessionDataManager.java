/*
 * Stores session strings in one private SharedPreferences file, each under a fixed key.
 * Per-channel keys append the enum constant's name: for example, the ID for Channel.Kakao sits
 * under "channelID.Kakao". Every setter writes synchronously, and every getter returns null for an
 * entry never stored. Each call looks the preferences up from the given context, so a null context
 * throws NullPointerException.
 */
package net.zalvovan.impl;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.Channel;

/**
 * Session values kept in the app's SharedPreferences: channel ID and token per channel, the custom
 * configuration, the device key, the player ID and the game token. A null value removes the entry.
 */
public class SessionDataManager {
    private static final String PREF_NAME = "zalvovan.session";

    /**
     * name() is appended, not the channel code: GooglePlus is stored under "channelID.GooglePlus",
     * not "GOOGLEPLUS". Renaming an enum constant therefore moves its key.
     */
    private static final String KEY_CHANNEL_ID = "channelID.";
    private static final String KEY_CHANNEL_TOKEN = "channelToken.";
    private static final String KEY_CUSTOM_CONFIGURATION = "customConfiguration";
    private static final String KEY_DEVICE_KEY = "deviceKey";
    private static final String KEY_PLAYER_ID = "playerID";
    private static final String KEY_GAME_TOKEN = "gameToken";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    private static void setString(Context context, String key, String value) {
        // commit writes before returning. Its boolean result is discarded.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getChannelID(Context context, Channel channel) {
        return getString(context, KEY_CHANNEL_ID + channel.name());
    }

    public static void setChannelID(Context context, Channel channel, String channelID) {
        setString(context, KEY_CHANNEL_ID + channel.name(), channelID);
    }

    public static String getChannelToken(Context context, Channel channel) {
        return getString(context, KEY_CHANNEL_TOKEN + channel.name());
    }

    public static void setChannelToken(Context context, Channel channel, String token) {
        setString(context, KEY_CHANNEL_TOKEN + channel.name(), token);
    }

    /**
     * Configuration parses this on every custom lookup, so a new value applies at once.
     */
    public static String getCustomConfiguration(Context context) {
        return getString(context, KEY_CUSTOM_CONFIGURATION);
    }

    public static void setCustomConfiguration(Context context, String data) {
        setString(context, KEY_CUSTOM_CONFIGURATION, data);
    }

    public static String getDeviceKey(Context context) {
        return getString(context, KEY_DEVICE_KEY);
    }

    /**
     * SessionImpl.getDeviceKey fills this once with a random UUID when it is empty.
     */
    public static void setDeviceKey(Context context, String deviceKey) {
        setString(context, KEY_DEVICE_KEY, deviceKey);
    }

    public static String getPlayerID(Context context) {
        return getString(context, KEY_PLAYER_ID);
    }

    public static void setPlayerID(Context context, String playerID) {
        setString(context, KEY_PLAYER_ID, playerID);
    }

    public static String getGameToken(Context context) {
        return getString(context, KEY_GAME_TOKEN);
    }

    public static void setGameToken(Context context, String gameToken) {
        setString(context, KEY_GAME_TOKEN, gameToken);
    }
}
