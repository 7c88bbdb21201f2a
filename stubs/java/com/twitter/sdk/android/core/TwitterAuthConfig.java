// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (twitter-core): the app's
// consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /** Request code of the authorization screen's activity result. */
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String mConsumerKey;
    private final String mConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
        mConsumerKey = consumerKey.trim();
        mConsumerSecret = consumerSecret.trim();
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}
