// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession (twitter-core): a signed-in user.
package com.twitter.sdk.android.core;

/**
 * Holds a signed-in user's auth token, id and name, fixed at construction.
 */
public class TwitterSession {

    private final TwitterAuthToken mAuthToken;
    private final long mUserId;
    private final String mUserName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        mAuthToken = authToken;
        mUserId = userId;
        mUserName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    public String toString() {
        return "TwitterSession{userId=" + mUserId + ", userName=" + mUserName + "}";
    }
}
