// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.TwitterApiClient, written for
// this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

/**
 * Twitter API calls made for one session; they answer from the account given to
 * Twitter.setAccount.
 */
public class TwitterApiClient {
    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public AccountService getAccountService() {
        return new AccountService() {
            @Override
            public void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb) {
                User account = Twitter.getAccount();
                // This stub answers at once, with no network call; Twitter Kit calls cb later.
                if ((account == null) || (account.id != session.getUserId())) {
                    cb.failure(new TwitterException("401 Unauthorized: invalid or expired token"));
                } else {
                    cb.success(new Result<User>(account));
                }
            }
        };
    }
}
