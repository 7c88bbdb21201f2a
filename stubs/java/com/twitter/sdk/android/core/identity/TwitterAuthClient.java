// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (twitter-core). The real
// one opens Twitter's authorization screen; this one authorizes at once the account it holds (user id
// 4200000001, "standin_user"; token "standin-twitter-token.<id>", secret "standin-twitter-secret.<id>"), as
// long as the Twitter kit was started through Fabric (the app's consumer key and secret are set); otherwise
// the callback hears failure. The answer comes on the main thread, as the authorization screen's activity
// result would, and becomes the active session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldarix.ae.helpers.Logger;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;

public class TwitterAuthClient {

    private static final long HELD_USER_ID = 4200000001L;
    private static final String HELD_USER_NAME = "standin_user";
    private static final String EXTRA_TOKEN = "tk";
    private static final String EXTRA_TOKEN_SECRET = "ts";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_SCREEN_NAME = "screen_name";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Callback<TwitterSession> mCallback;

    public TwitterAuthClient() {
    }

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        final Twitter kit = Fabric.getKit(Twitter.class);
        if (kit == null || mCallback != null) {
            final String message = kit == null
                    ? "Twitter Kit is not started: the consumer key and secret are not set"
                    : "Authorize already in progress";
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.failure(new TwitterException(message));
                }
            });
            return;
        }
        mCallback = callback;
        final Intent answer = new Intent();
        answer.putExtra(EXTRA_TOKEN, "standin-twitter-token." + HELD_USER_ID);
        answer.putExtra(EXTRA_TOKEN_SECRET, "standin-twitter-secret." + HELD_USER_ID);
        answer.putExtra(EXTRA_USER_ID, HELD_USER_ID);
        answer.putExtra(EXTRA_SCREEN_NAME, HELD_USER_NAME);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(kit.getAuthConfig().getRequestCode(), Activity.RESULT_OK, answer);
            }
        });
    }

    /** Ends a pending authorization with its screen's answer; other results are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || mCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = mCallback;
        mCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Authorize failed."));
            return;
        }
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_TOKEN_SECRET)),
                data.getLongExtra(EXTRA_USER_ID, 0L), data.getStringExtra(EXTRA_SCREEN_NAME));
        Twitter.getSessionManager().setActiveSession(session);
        Logger.i("aetrace.twitter", "authorized " + session);
        callback.success(new Result<TwitterSession>(session));
    }
}
