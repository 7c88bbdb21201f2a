// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthToken (twitter-core): a user's OAuth
// token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    @Override
    public String toString() {
        return "token=" + token;
    }
}
