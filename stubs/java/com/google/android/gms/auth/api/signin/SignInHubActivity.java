// Stand-in for Google Sign-In's account picker activity (play-services-auth; the real one lives in Play
// services). It signs in with the one account it holds, without asking, and answers its caller with that
// account, carrying only what the sign-in options asked for. Declared in the app's manifest.
// The held account: id 104200000000000000001, "Alex Morgan" (given name Alex, family name Morgan),
// alex.morgan@example.com, no photo; its id token is "standin-google-id-token.<id>.<server client id>".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eldarix.ae.helpers.Logger;

public class SignInHubActivity extends Activity {

    /** Extra of the starting intent: the GoogleSignInOptions. */
    public static final String EXTRA_OPTIONS = "com.google.android.gms.auth.api.signin.options";
    /** Extra of the answer: the GoogleSignInAccount. */
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.account";
    /** Extra of the answer: the status code (0 on success). */
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.status";

    public static final int STATUS_SIGN_IN_CANCELLED = 12501;
    public static final int STATUS_DEVELOPER_ERROR = 10;

    private static final String HELD_ID = "104200000000000000001";
    private static final String HELD_GIVEN_NAME = "Alex";
    private static final String HELD_FAMILY_NAME = "Morgan";
    private static final String HELD_EMAIL = "alex.morgan@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions options = (GoogleSignInOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        Intent answer = new Intent();
        if (options == null) {
            answer.putExtra(EXTRA_STATUS_CODE, STATUS_DEVELOPER_ERROR);
            setResult(RESULT_CANCELED, answer);
        } else {
            GoogleSignInAccount account = heldAccount(options);
            Logger.i("aetrace.signin", "Google sign-in as " + account);
            answer.putExtra(EXTRA_ACCOUNT, account);
            answer.putExtra(EXTRA_STATUS_CODE, 0);
            setResult(RESULT_OK, answer);
        }
        finish();
    }

    private static GoogleSignInAccount heldAccount(GoogleSignInOptions options) {
        String idToken = options.isIdTokenRequested()
                ? "standin-google-id-token." + HELD_ID + "." + options.getServerClientId() : null;
        String email = options.isEmailRequested() ? HELD_EMAIL : null;
        boolean profile = options.isProfileRequested();
        return new GoogleSignInAccount(HELD_ID, idToken, email,
                profile ? HELD_GIVEN_NAME + " " + HELD_FAMILY_NAME : null,
                profile ? HELD_GIVEN_NAME : null,
                profile ? HELD_FAMILY_NAME : null,
                null);
    }
}
