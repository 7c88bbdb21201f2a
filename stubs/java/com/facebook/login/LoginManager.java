// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (facebook-login). The real one opens
// Facebook's login screen; this one logs in at once with the account it holds (user id 10150000000000001),
// granting every permission asked for. The answer comes back on the main thread through the registered
// CallbackManager, as the login screen's activity result would: the current AccessToken is set (token
// "standin-fb-token.<app id>.<user id>", valid 60 days) and the callback hears onSuccess.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldarix.ae.helpers.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {

    private static final String HELD_USER_ID = "10150000000000001";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final String EXTRA_APPLICATION_ID = "com.facebook.login.application_id";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    private static LoginManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CallbackManagerImpl mCallbackManager;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    private static int loginRequestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        mCallbackManager = (CallbackManagerImpl) callbackManager;
        mCallbackManager.registerCallback(loginRequestCode(), new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    /**
     * Permissions are passed through unchecked; the Facebook SDK throws a FacebookException when a
     * publish or manage permission is asked for in a read-permission login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String applicationId = FacebookSdk.getApplicationId();
        if (applicationId == null) {
            throw new FacebookException("The Facebook app id is not set");
        }
        final Intent answer = new Intent();
        answer.putExtra(EXTRA_APPLICATION_ID, applicationId);
        answer.putStringArrayListExtra(EXTRA_PERMISSIONS,
                new ArrayList<String>(permissions != null ? permissions : Collections.<String>emptyList()));
        final CallbackManagerImpl callbackManager = mCallbackManager;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(loginRequestCode(), Activity.RESULT_OK, answer);
                } else {
                    onActivityResult(Activity.RESULT_OK, answer, null);
                }
            }
        });
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String applicationId = data != null ? data.getStringExtra(EXTRA_APPLICATION_ID) : null;
        if (resultCode != Activity.RESULT_OK || applicationId == null) {
            // the login screen was left without logging in
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        ArrayList<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        HashSet<String> granted = new HashSet<String>(permissions != null ? permissions : Collections.<String>emptyList());
        AccessToken token = new AccessToken("standin-fb-token." + applicationId + "." + HELD_USER_ID,
                applicationId, HELD_USER_ID, granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Logger.i("aetrace.facebook", "logged in as " + HELD_USER_ID + " with " + granted);
        if (callback != null) {
            // The denied set is always empty because every permission asked for is granted here;
            // after a real login it lists the permissions the user turned down.
            callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
        }
        return true;
    }
}
