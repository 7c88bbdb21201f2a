// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-basement):
// why a GoogleApiClient could not connect, and the intent that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return mErrorCode != SUCCESS && mResolution != null;
    }

    /** Starts the resolution's intent for a result; does nothing without one. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + ", resolution=" + mResolution + "}";
    }
}
