// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.models.User, written for this
// project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core.models;

/**
 * A Twitter user.
 */
public class User {
    public final long id;
    public final String name;
    public final String screenName;
    public final String profileImageUrl;

    /**
     * Twitter Kit's User has many more fields.
     */
    public User(long id, String name, String screenName, String profileImageUrl) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrl = profileImageUrl;
    }
}
