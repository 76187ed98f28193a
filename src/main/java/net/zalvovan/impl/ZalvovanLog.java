/*
 * Writes one info-level line per SDK event through Log, so nothing is emitted unless useLog is on.
 * Channels print by their enum name, and the exit-view events are identified only by the seq
 * number passed in.
 */
package net.zalvovan.impl;

import net.zalvovan.Channel;
import net.zalvovan.Log;

/**
 * The SDK's event log: each event is one line through Log with its values.
 */
public class ZalvovanLog {
    private static final String TAG = "ZalvovanLog";

    public static void getMyProfile(Channel channel) {
        Log.i(TAG, "getMyProfile channel=" + channel);
    }

    /**
     * Only the counts are logged, not the friends themselves.
     */
    public static void getBuddyList(int appBuddyCount, int buddyCount, Channel channel) {
        Log.i(TAG, "getBuddyList channel=" + channel + " appBuddyCount=" + appBuddyCount + " buddyCount=" + buddyCount);
    }

    /**
     * Values are concatenated as given, so a null receiver or URL prints as "null".
     */
    public static void sendMessage(Channel channel, String receiverID, String executeUrl) {
        Log.i(TAG, "sendMessage channel=" + channel + " receiverID=" + receiverID + " executeUrl=" + executeUrl);
    }

    public static void postStory(Channel channel) {
        Log.i(TAG, "postStory channel=" + channel);
    }

    /**
     * Callers use this method name, but the line it writes reads "disconnectToChannel".
     */
    public static void disconnecToChannel(Channel channel, String channelID) {
        Log.i(TAG, "disconnectToChannel channel=" + channel + " channelID=" + channelID);
    }

    public static void showExitView(int seq) {
        Log.i(TAG, "showExitView seq=" + seq);
    }

    public static void clickExitView(int seq) {
        Log.i(TAG, "clickExitView seq=" + seq);
    }

    public static void exitGame(int seq) {
        Log.i(TAG, "exitGame seq=" + seq);
    }
}
