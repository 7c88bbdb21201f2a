// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (play-services-auth): what a sign-in asks for (an id token for a server client id, the e-mail, the profile).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

import java.io.Serializable;

/**
 * Serializable here so that the sign-in activity can read it from an intent extra, whereas the
 * library's options class is a Parcelable. This stub keeps only the id, profile and e-mail flags
 * and the server client id.
 */
public final class GoogleSignInOptions implements Api.ApiOptions.Optional, Serializable {

    private static final long serialVersionUID = 1L;

    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    private final boolean mIdRequested;
    private final boolean mProfileRequested;
    private final boolean mEmailRequested;
    private final String mServerClientId;

    private GoogleSignInOptions(Builder builder) {
        mIdRequested = builder.mIdRequested;
        mProfileRequested = builder.mProfileRequested;
        mEmailRequested = builder.mEmailRequested;
        mServerClientId = builder.mServerClientId;
    }

    /** The client id an id token is requested for, or null when none is. */
    public String getServerClientId() {
        return mServerClientId;
    }

    public boolean isIdTokenRequested() {
        return mServerClientId != null;
    }

    public boolean isIdRequested() {
        return mIdRequested;
    }

    public boolean isProfileRequested() {
        return mProfileRequested;
    }

    public boolean isEmailRequested() {
        return mEmailRequested;
    }

    public static final class Builder {
        private boolean mIdRequested;
        private boolean mProfileRequested;
        private boolean mEmailRequested;
        private String mServerClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            mIdRequested = options.mIdRequested;
            mProfileRequested = options.mProfileRequested;
            mEmailRequested = options.mEmailRequested;
            mServerClientId = options.mServerClientId;
        }

        public Builder requestId() {
            mIdRequested = true;
            return this;
        }

        public Builder requestProfile() {
            mProfileRequested = true;
            return this;
        }

        public Builder requestEmail() {
            mEmailRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.length() == 0) {
                throw new IllegalArgumentException("given String is empty or null");
            }
            if (mServerClientId != null && !mServerClientId.equals(serverClientId)) {
                throw new IllegalArgumentException("two different server client ids provided");
            }
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
