/*
 * Static Branch entry points that take no action. init, initSession and setActionId do nothing,
 * hasBranchIo and navigateToLinkAction return false, and getActionFromLink returns null.
 * branchSharingAction only reports a configuration error through ErrorsHandler.
 */
package com.eldarix.ae.branch_io;

import android.app.Activity;
import android.content.Context;

import com.eldarix.ae.ActivityInit;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.models.ActionItem;

public class BranchIoHelper {
    public static void init(Context context) {

    }

    public static void initSession(ActivityInit activityInit) {

    }

    public static boolean hasBranchIo(){
        return false;
    }

    public static void branchSharingAction(String share_title, String share_description, String share_image,
                                           String actionId, String menuId) {
        ErrorsHandler.showError("Configuration error", "The application is compiled without BranchIO", false);
    }

    /**
     * Returns null whatever was opened, so callers must treat the result as no pending action.
     */
    public static ActionItem getActionFromLink() {
        return null;
    }

    public static boolean navigateToLinkAction(Activity activity) {
        return false;
    }

    public static void setActionId(Object o) {
    }
}
