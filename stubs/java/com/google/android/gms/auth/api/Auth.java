// Stand-in for Google Sign-In's com.google.android.gms.auth.api.Auth (play-services-auth): the sign-in API to
// add to a GoogleApiClient, and GoogleSignInApi, whose intent opens the stand-in SignInHubActivity.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            if (!client.hasApi(GOOGLE_SIGN_IN_API)) {
                throw new IllegalStateException("GoogleApiClient is not configured to use Auth.GOOGLE_SIGN_IN_API");
            }
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            if (options == null) {
                options = GoogleSignInOptions.DEFAULT_SIGN_IN;
            }
            Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
            intent.putExtra(SignInHubActivity.EXTRA_OPTIONS, options);
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, new Status(SignInHubActivity.STATUS_SIGN_IN_CANCELLED));
            }
            GoogleSignInAccount account = (GoogleSignInAccount) data.getSerializableExtra(SignInHubActivity.EXTRA_ACCOUNT);
            int code = data.getIntExtra(SignInHubActivity.EXTRA_STATUS_CODE, SignInHubActivity.STATUS_SIGN_IN_CANCELLED);
            if (account == null && code == 0) {
                code = SignInHubActivity.STATUS_SIGN_IN_CANCELLED;
            }
            return new GoogleSignInResult(code == 0 ? account : null, new Status(code));
        }
    };

    private Auth() {
    }
}
