/*
 * Wraps the Twitter SDK behind one shared instance. initialize reads the Fabric key, consumer key
 * and consumer secret from app meta-data and starts Fabric. After that, signIn, autoSignIn,
 * signOut and requestMyProfile work with the SDK's active session and report outcomes as Result
 * codes. signIn runs the interactive authorize flow, and the host activity must forward
 * onActivityResult here so the stored auth client can complete it. autoSignIn and requestMyProfile
 * verify credentials from SessionImpl's thread pool, and profile results are delivered on the UI
 * thread when SessionImpl has an activity.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Fabric;

import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.Session;
import net.zalvovan.Twitter.RequestMyProfileListener;
import net.zalvovan.Twitter.TwitterProfile;
import net.zalvovan.util.Utils;

public class TwitterImpl {
    /**
     * Meta-data keys looked up through Utils.getMetaDataString by the three getters below.
     */
    public static final String IO_FACBRIC_APIKEY = "io.fabric.ApiKey";
    public static final String TWITTER_CONSUMER_KEY = "twitter.consumer.key";
    public static final String TWITTER_CONSUMER_SECRET = "twitter.consumer.secret";

    private static final String TAG = TwitterImpl.class.getName();
    /**
     * Replaced by each signIn and read by onActivityResult; before the first signIn, forwarded
     * results are only logged.
     */
    private TwitterAuthClient twitterAuthClient;
    private boolean isUserCancel = false;


    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialisation guarantees a single instance.
     */
    private static class TwitterImplHolder { static final TwitterImpl instance = new TwitterImpl(); }

    public static interface SignInCallback {
        public void onSignIn(Result result, String twitterID, String token);
    }

    public static interface SignOutListener {
        public void onSignOut(Result result);
    }

    public static interface AutoSignInCallback {
        public void onSignIn(Result result);
    }

    /**
     * Returns false only for a null activity. After logging a missing value, it still builds the
     * auth config and starts Fabric, then returns true.
     */
    public boolean initialize(Activity activity) {

        boolean init = false;
        if (null == activity) {
            Log.e(TAG, "activity is null");
        }
        else {
            Context context = activity.getApplicationContext();
            final String ioFabricApikey = getIoFabricApikey(context);
            final String consumerKey = getConsumerKey(context);
            final String consumerSecret = getConsumerSecret(context);
            if ((null == ioFabricApikey) || (null == consumerKey) || (null == consumerSecret)) {
                Log.e(TAG, "io.fabric.ApiKey or twitter.consumer.key or twitter.consumer.secret is null");
            }
            final TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
            Fabric.with(activity, new Twitter(authConfig));
            init = true;
        }

        return init;
    }

    /**
     * Each of the three getters returns null for a null context, and otherwise the meta-data value
     * for its key.
     */
    public String getIoFabricApikey(Context context) {
        String apikey = null;
        if (null == context) {
            Log.e(TAG, "context is null");
        } else {
            apikey = Utils.getMetaDataString(context, IO_FACBRIC_APIKEY);
        }

        return apikey;
    }

    public String getConsumerKey(Context context) {
        String consumerKey = null;
        if (null == context) {
            Log.e(TAG, "context is null");
        } else {
            consumerKey = Utils.getMetaDataString(context, TWITTER_CONSUMER_KEY);
        }

        return consumerKey;
    }

    public String getConsumerSecret(Context context) {
        String consumerSecret = null;
        if (null == context) {
            Log.e(TAG, "context is null");
        } else {
            consumerSecret = Utils.getMetaDataString(context, TWITTER_CONSUMER_SECRET);
        }

        return consumerSecret;
    }

    /**
     * Reports through the callback, which may be null. The codes are 196610 for a null activity,
     * 65538 when there is no active session or verification fails, and 0 once the stored session
     * verifies.
     */
    public void autoSignIn(Activity activity, final AutoSignInCallback autoSignInCallback) {
        Log.v(TAG, "autoSignIn");
        if (activity == null) {
            Log.e(TAG, "Check your parameter on 'activity'");
            if (autoSignInCallback != null) {
                final Result result = new Result(196610, "Check your parameter on 'activity'");
                autoSignInCallback.onSignIn(result);
            }
            return;
        }

        final TwitterSession session = Twitter.getSessionManager().getActiveSession();

        if (session == null) {
            final Result nmResult = new Result(65538, "Twitter autoSignIn fail");
            if (autoSignInCallback != null) {
                autoSignInCallback.onSignIn(nmResult);
            }
            return;
        }

        // Verification is started on SessionImpl's pool, so apart from the two early failures,
        // autoSignIn returns before any result is reported.
        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                TwitterApiClient apiClient = Twitter.getApiClient(session);
                apiClient.getAccountService().verifyCredentials(false, false,
                        new Callback<User>() {
                            @Override
                            public void failure(TwitterException exception) {
                                Result nmResult = new Result(65538, exception.getMessage());
                                if (autoSignInCallback != null) {
                                    autoSignInCallback.onSignIn(nmResult);
                                }
                            }

                            @Override
                            public void success(com.twitter.sdk.android.core.Result<User> result) {
                                Result nmResult = new Result(0, "Success");
                                if (autoSignInCallback != null) {
                                    autoSignInCallback.onSignIn(nmResult);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Each call makes a new auth client, so onActivityResult forwards to the most recent authorize
     * flow. On success the callback receives code 0, the user ID as a decimal string and the OAuth
     * token.
     */
    public void signIn(Activity activity, final SignInCallback signInCallback) {
        twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                Log.v(TAG, "authorize.success " + result);
                if (signInCallback != null) {
                    String token = result.data.getAuthToken().token;
                    long userId = result.data.getUserId();
                    Result nmResult = new Result(0, "Success");
                    signInCallback.onSignIn(nmResult, String.valueOf(userId), token);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                Log.v(TAG, "authorize.failure " + exception);
                Result result = null;
                if (signInCallback != null) {
                    // isUserCancel is set by onActivityResult when the login screen returned a
                    // cancel, turning this failure into 131073 instead of 65538; every failure
                    // clears it, with or without a callback.
                    if (isUserCancel) {
                        result = new Result(131073, exception.getMessage());
                    } else {
                        result = new Result(65538, exception.getMessage());
                    }
                    signInCallback.onSignIn(result, null, null);
                }
                isUserCancel = false;
            }
        });
    }

    /**
     * With no active session, this reports 196609 and changes nothing. Otherwise it clears the
     * session, logs out and reports 0.
     */
    public void signOut(Context context, SignOutListener signOutCallback) {
        final TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session == null) {
            final Result result = new Result(196609, "Twitter ActiveSession is null.");
            signOutCallback.onSignOut(result);
            return;
        }
        Twitter.getSessionManager().clearActiveSession();
        Twitter.logOut();
        Result result = new Result(0, "Success");
        signOutCallback.onSignOut(result);
    }

    /**
     * Fetches the signed-in user with both verifyCredentials flags true, unlike autoSignIn, and
     * wraps the data with Session's player ID into a TwitterProfile. A missing session gives
     * 196609 and a failed request gives 65538, each with a null profile.
     */
    public void requestMyProfile(final RequestMyProfileListener listener) {

        final TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session == null) {
            final Result nmResult = new Result(196609, "Twitter ActiveSession is null.");
            responseRequestMyProfile(listener, nmResult, null);
            return;
        }

        SessionImpl.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                TwitterApiClient apiClient = Twitter.getApiClient(session);
                apiClient.getAccountService().verifyCredentials(true, true,
                        new Callback<User>() {

                            @Override
                            public void failure(TwitterException exception) {
                                Result nmResult = new Result(65538, exception.getMessage());
                                responseRequestMyProfile(listener, nmResult, null);
                            }

                            @Override
                            public void success(com.twitter.sdk.android.core.Result<User> userResult) {
                                TwitterProfile twitterProfile = new TwitterProfile(userResult.data, Session.getInstance().getPlayerID());
                                Result nmResult = new Result(0, "Success");
                                responseRequestMyProfile(listener, nmResult, twitterProfile);
                            }
                        });
            }
        });
    }

    /**
     * Every profile outcome passes through here. If SessionImpl holds an activity, the listener
     * runs on its UI thread; otherwise it runs on the current thread.
     */
    private void responseRequestMyProfile(final RequestMyProfileListener listener, final Result result, final TwitterProfile profile) {
        Activity activity = SessionImpl.getInstance().getActivity();
        if (null == activity) {
            listener.onReceived(result, profile);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, profile);
                }
            });
        }
    }


    /**
     * The host activity must call this for the authorize flow to finish. The cancel flag is set
     * before forwarding, so it is already in place if the SDK's failure callback follows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == twitterAuthClient) {
            Log.e(TAG, "twitterAuthClient is null");
        } else {
            // A cancelled result marks the following authorize failure as a user cancel
            if (resultCode == Activity.RESULT_CANCELED) {
                isUserCancel = true;
            }
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static TwitterImpl getInstance() {
        return TwitterImplHolder.instance;
    }
}
