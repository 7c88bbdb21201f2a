// Stand-in for the Facebook SDK's com.facebook.AccessToken (facebook-core): the signed-in user's token; the
// current one is set by a completed login.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions, Date expires) {
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = new Date(expires.getTime());
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Held only in this static field, so it is gone when the process ends; the Facebook SDK
        // also saves the current token to its cache in shared preferences and broadcasts the
        // change.
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + mUserId + ", applicationId=" + mApplicationId + ", permissions="
                + mPermissions + ", expires=" + mExpires + "}";
    }
}
