/*
 * Declares four callbacks for a refresh action: started, animation start, completion with the
 * server's ActionResponse, and an after-refresh hook.
 */
package com.eldarix.ae.models;

public interface RefreshActionListener {
    void refreshActionStarted(RefreshActionFlags params);
    void startRefreshActionAnimation(RefreshActionFlags params);
    void refreshActionCompleted(ActionResponse response, RefreshActionFlags params);
    void afterRefreshAction();
}
