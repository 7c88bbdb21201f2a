package com.eldarix.ae.helpers;

/**
 * The interface for observing changes to a Session's state
 */
public interface SocialNetworkSessionObserver {

    /**
     * A static field indicating a successful login
     */
    public static final int SUCCESS = 0;
    /**
     * A static field indicating a login error
     */
    public static final int ERROR = -2;

    /**
     * A callback invoked when the session changes it's state
     * @param status integer corresponding to the status of the login; available values listed above
     */
    public void onLoginComplete(int status);
    /**
     * Takes no status value, unlike onLoginComplete, which receives SUCCESS or ERROR.
     */
    public void onSendingToken();

}
