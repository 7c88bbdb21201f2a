// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (play-services-auth): the signed-in account, with only the fields its sign-in asked for.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * Passed between activities as a Serializable intent extra here, whereas the library's account
 * class is a Parcelable.
 */
public class GoogleSignInAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;
    private final String mGivenName;
    private final String mFamilyName;
    private final String mPhotoUrl;

    GoogleSignInAccount(String id, String idToken, String email, String displayName, String givenName,
                        String familyName, String photoUrl) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
        mGivenName = givenName;
        mFamilyName = familyName;
        mPhotoUrl = photoUrl;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl != null ? Uri.parse(mPhotoUrl) : null;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + mId + ", email=" + mEmail + ", displayName=" + mDisplayName + "}";
    }
}
