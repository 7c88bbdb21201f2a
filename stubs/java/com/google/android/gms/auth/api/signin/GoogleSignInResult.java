// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInResult
// (play-services-auth): the outcome of a sign-in and, on success, its account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {

    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
