/*
 * Wraps one auto-managed GoogleApiClient built for a single API and forwards its connect and
 * suspend events to an optional listener. Failures go to onConnectionFailed, where mResolvingError
 * keeps at most one resolution or error dialog open at a time. The outcome of a resolution arrives
 * in the activity under request code 1001, not in this class.
 */
package com.eldarix.ae.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Builds a GoogleApiClient for one Play services API, managed by the activity, and passes its
 * connection events on. A failed connection is resolved through Play services when it can be,
 * otherwise its error dialog is shown.
 */
public class GoogleApiUtil implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "aetrace.GoogleApiUtil";

    /** Request code for the Play services resolution activity. */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /** True while a resolution or error dialog is open; the listener clears it on dismiss. */
    public boolean mResolvingError = false;

    private final FragmentActivity mActivity;
    private final GoogleApiUtilListener mListener;
    private final GoogleApiClient mGoogleApiClient;

    public interface GoogleApiUtilListener {
        void onGoogleApiUtilDialogDismissed(DialogInterface dialog);

        void googleApiUtilOnConnected(Bundle bundle);

        void googleApiUtilOnConnectionSuspended(int cause);
    }

    public GoogleApiUtil(FragmentActivity activity, Api<? extends Api.ApiOptions.NotRequiredOptions> api,
                         GoogleApiUtilListener listener) {
        mActivity = activity;
        mListener = listener;
        // enableAutoManage registers this object as the failure listener and ties connect and
        // disconnect to the activity's lifecycle, so callers never call connect themselves. Play
        // services allows only one auto-managed client per client id in an activity.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(api)
                .addConnectionCallbacks(this)
                .enableAutoManage(activity, this)
                .build();
    }

    public GoogleApiClient getmGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.i(TAG, "connected");
        if (mListener != null) {
            mListener.googleApiUtilOnConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.w(TAG, "connection suspended: " + cause);
        if (mListener != null) {
            mListener.googleApiUtilOnConnectionSuspended(cause);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logger.e(TAG, "connection failed: " + result);

        // Failures reported while a resolution or dialog is already showing are dropped, so
        // repeated callbacks cannot stack dialogs.
        if (mResolvingError) {
            // already handling an error
            return;
        }

        if (result.hasResolution()) {
            try {
                // The flag is set before the resolution starts, so a failure reported while the
                // resolution activity is in front is skipped.
                mResolvingError = true;
                result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // the resolution intent was cancelled, try again
                mResolvingError = false;
                // Reconnecting can fail again and re-enter this method with the flag already
                // cleared.
                mGoogleApiClient.connect();
            }
        } else {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity, result.getErrorCode(),
                    REQUEST_RESOLVE_ERROR);
            // getErrorDialog returns null when the user cannot fix the error. In that case nothing
            // is shown and the flag stays false.
            if (dialog != null) {
                mResolvingError = true;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // With a listener present, the flag is not cleared here. The listener must
                        // reset mResolvingError, or every later failure is ignored.
                        if (mListener != null) {
                            mListener.onGoogleApiUtilDialogDismissed(dialog);
                        } else {
                            mResolvingError = false;
                        }
                    }
                });
                dialog.show();
            }
        }
    }
}
