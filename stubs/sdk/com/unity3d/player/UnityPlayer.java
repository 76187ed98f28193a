// Stand-in for the Unity engine type com.unity3d.player.UnityPlayer, written for this project so
// its code can run; it is not the real Unity player.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Unity player. Each message sent to a Unity object is logged and kept in sentMessages, in
 * the order sent, for a test or the start example to read.
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<Message>());

    /**
     * Only logs and records; Unity's call delivers it to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        sentMessages.add(sent);
        Log.i(TAG, "UnitySendMessage " + sent);
    }

    /**
     * One message: the receiving game object, its method and the text.
     */
    public static class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }
}
