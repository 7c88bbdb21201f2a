// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (play-services-basement): Play services is unusable until the user repairs it through the given intent.
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private final int mConnectionStatusCode;
    private final Intent mIntent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message);
        mConnectionStatusCode = connectionStatusCode;
        mIntent = intent;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }

    public Intent getIntent() {
        return new Intent(mIntent);
    }
}
