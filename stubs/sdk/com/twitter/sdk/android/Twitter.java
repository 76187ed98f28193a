// Stand-in for the Twitter Kit type com.twitter.sdk.android.Twitter, written for this project so
// its code can run; it is not the real SDK.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Kit;

/**
 * The Twitter kit. It keeps the one Twitter account that a test or the start example gives it
 * through setAccount, and the active session of that account.
 */
public class Twitter extends Kit {
    private static final String VERSION = "1.13.0";

    private static final SessionManager<TwitterSession> sessionManager = new ActiveSessionManager();
    private static volatile Twitter instance;
    private static volatile User account;

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /**
     * Sets the Twitter account that signs in on TwitterAuthClient.authorize.
     */
    public static void setAccount(long userId, String name, String screenName, String profileImageUrl) {
        account = new User(userId, name, screenName, profileImageUrl);
    }

    public static User getAccount() {
        return account;
    }

    /**
     * The kit that Fabric.with started; before that a kit without auth config, whose version can
     * still be read.
     */
    public static Twitter getInstance() {
        Twitter kit = instance;
        return (kit != null) ? kit : new Twitter(null);
    }

    @Override
    protected void onStart() {
        instance = this;
    }

    public String getVersion() {
        return VERSION;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }

    public static void logOut() {
        sessionManager.clearActiveSession();
    }

    private static class ActiveSessionManager implements SessionManager<TwitterSession> {
        private volatile TwitterSession activeSession;

        @Override
        public TwitterSession getActiveSession() {
            return activeSession;
        }

        @Override
        public void setActiveSession(TwitterSession session) {
            activeSession = session;
        }

        @Override
        public void clearActiveSession() {
            activeSession = null;
        }
    }
}
