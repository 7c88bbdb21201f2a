// Stand-in for the Google Play in-app billing client (IabResult of the Play billing v3 helper that the app
// kept as com.eldarix.ae.iab): the outcome of a billing call. 0 is success; Play's codes are 1 to 8 (1 user
// cancelled, 3 billing unavailable, 4 item unavailable, 7 already owned, 8 not owned); the helper's own are
// negative (-1005 user cancelled).
package com.eldarix.ae.iab;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message == null || message.trim().length() == 0
                ? "response " + response : message + " (response " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
