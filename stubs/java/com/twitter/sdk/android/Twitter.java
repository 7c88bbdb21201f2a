// Stand-in for Twitter Kit's com.twitter.sdk.android.Twitter (twitter 2.x, a Fabric kit): the kit that holds
// the app's consumer key and secret, and the session manager of the signed-in user.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private static final SessionManager<TwitterSession> sSessionManager = new SessionManager<TwitterSession>();

    private final TwitterAuthConfig mAuthConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    public TwitterAuthConfig getAuthConfig() {
        return mAuthConfig;
    }

    @Override
    public String getIdentifier() {
        return "com.twitter.sdk.android:twitter";
    }

    @Override
    public String getVersion() {
        return "standin";
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sSessionManager;
    }

    /** Signs the active user out. */
    public static void logOut() {
        sSessionManager.clearActiveSession();
    }
}
