// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.identity.TwitterAuthClient,
// written for this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.util.UUID;

/**
 * Signs the account of Twitter.setAccount in. authorize starts the login screen for a result;
 * the host activity hands that result to onActivityResult, which ends the authorize: RESULT_OK
 * makes the account the active session, any other result is a cancel.
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";

    private Callback<TwitterSession> pendingCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterAuthConfig authConfig = Twitter.getInstance().getAuthConfig();
        if ((authConfig == null) || (authConfig.getConsumerKey() == null) || (authConfig.getConsumerSecret() == null)) {
            callback.failure(new TwitterException("Twitter consumer key or secret is not set"));
            return;
        }
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != REQUEST_CODE) || (pendingCallback == null)) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        User account = Twitter.getAccount();
        if (account == null) {
            callback.failure(new TwitterException("Authorization failed, no Twitter account."));
            return;
        }
        // The token is a random UUID with no secret, and the user is the preset account; Twitter
        // Kit gets both through OAuth.
        TwitterSession session = new TwitterSession(new TwitterAuthToken(UUID.randomUUID().toString()), account.id);
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }
}
