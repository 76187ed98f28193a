package net.zalvovan;

import android.app.Activity;

import net.zalvovan.impl.SessionImpl;

/**
 * <p>
 * The session of the SDK. Call {@link #createSession} with the game's activity before any other
 * API of the SDK.
 * </p>
 */
public class Session {
    private static final String TAG = "Session";

    /**
     * Created eagerly. All state lives in the SessionImpl singleton.
     */
    private static final Session instance = new Session();

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    /**
     * Hands the activity to the session and initializes the packaged channels.
     *
     * @param activity the game's activity
     */
    public static void createSession(Activity activity) {
        // This runs before logging because Log reads its switches from the configuration, which
        // only has a context once SessionImpl.createSession has set it.
        SessionImpl.getInstance().createSession(activity);

        String params = "Parameters"
                + "\nactivity : " + activity;
        Log.APICalled("void Session.createSession()", params);
        Log.d(TAG, params);
    }

    /**
     * @return the player ID of the session, or null when none is held
     */
    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }
}
