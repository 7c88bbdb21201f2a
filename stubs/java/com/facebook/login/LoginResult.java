// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (facebook-login): the token of a completed
// login and the permissions it granted or denied.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginResult {

    private final AccessToken mAccessToken;
    private final Set<String> mGrantedPermissions;
    private final Set<String> mDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> grantedPermissions, Set<String> deniedPermissions) {
        mAccessToken = accessToken;
        mGrantedPermissions = Collections.unmodifiableSet(new HashSet<String>(grantedPermissions));
        mDeniedPermissions = Collections.unmodifiableSet(new HashSet<String>(deniedPermissions));
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mDeniedPermissions;
    }
}
