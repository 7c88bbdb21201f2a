// Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (twitter-core): keeps the active
// session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    /**
     * This stub keeps the session only in memory; Twitter Kit's session manager persists it across
     * launches.
     */
    private T mActiveSession;

    public synchronized T getActiveSession() {
        return mActiveSession;
    }

    public synchronized void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        mActiveSession = session;
    }

    public synchronized void clearActiveSession() {
        mActiveSession = null;
    }
}
