// Stand-in for the Twitter Kit type com.twitter.sdk.android.core.SessionManager, written for this
// project so its code can run; it is not the real SDK.
package com.twitter.sdk.android.core;

/**
 * Holds the active session.
 */
public interface SessionManager<T> {
    T getActiveSession();

    void setActiveSession(T session);

    void clearActiveSession();
}
