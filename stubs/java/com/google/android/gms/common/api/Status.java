// Stand-in for Google Play services' com.google.android.gms.common.api.Status (play-services-basement):
// the outcome code and message of a Play services call. Codes 0 and below are successes.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}
