// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (play-services-basement): Play services is missing and cannot be made available.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
