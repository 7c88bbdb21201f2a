// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth):
// the intent that starts a sign-in, and the reading of its answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
