/*
 * Holds the login and registration settings. Its getters turn a null string into "", so callers
 * never receive null.
 */
package com.eldarix.ae.models;

public class AuthConfigItem {

    private String start_without_registration = "";
    private String login_email = "";
    private String link_password_recovery = "";
    private String link_registration = "";
    private String link_privacy = "";

    public String getStart_without_registration() {
        return start_without_registration == null ? "" : start_without_registration;
    }

    /**
     * True only for the exact string "1"; "true" or "yes" give false.
     */
    public boolean isLoginEmail() {
        return login_email != null && login_email.equals("1");
    }

    public String getLink_password_recovery() {
        return link_password_recovery == null ? "" : link_password_recovery;
    }

    public String getLink_registration() {
        return link_registration == null ? "" : link_registration;
    }

    public String getLink_privacy() {
        return link_privacy == null ? "" : link_privacy;
    }
}
