// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base):
// tells which Play services errors the user can resolve and shows the error dialog for them. There is no
// Play Store here to update Play services from, so the dialog only explains the error and closes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Missing, outdated, disabled or invalid Play services can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    /** A dialog that explains a resolvable error, or null for any other code. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(getErrorMessage(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }

    /** Shows getErrorDialog's dialog; false when the error has none. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = getErrorDialog(activity, errorCode, requestCode, cancelListener);
        if (dialog == null) {
            return false;
        }
        dialog.show();
        return true;
    }

    private static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "This app needs Google Play services, which is missing from this device.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app needs an update of Google Play services.";
            case ConnectionResult.SERVICE_DISABLED:
                return "This app needs Google Play services, which is disabled.";
            default:
                return "Google Play services is not valid on this device.";
        }
    }
}
