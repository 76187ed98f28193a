// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.TwitterSession, written for this
// project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * A signed-in user: its token and user ID.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;

    /**
     * Twitter Kit's session also has userName.
     */
    public TwitterSession(TwitterAuthToken authToken, long userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "TwitterSession{userId=" + userId + "}";
    }
}
