// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.services.AccountService, written
// for this project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.User;

/**
 * The account calls of the Twitter API.
 */
public interface AccountService {
    void verifyCredentials(Boolean includeEntities, Boolean skipStatus, Callback<User> cb);
}
