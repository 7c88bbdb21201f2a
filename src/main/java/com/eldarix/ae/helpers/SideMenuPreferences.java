/*
 * Resolves the left side menu action and its width for a screen by checking three levels in order:
 * the current action's config, then the branch, then the application settings. At the action and
 * branch levels, only a non-empty value is taken. The application-level value is returned as it
 * is, so it may be empty. Null comes back only when there are no application settings.
 * getLeftMenuAction then looks the chosen id up among the loaded actions.
 */
package com.eldarix.ae.helpers;

import android.text.TextUtils;

import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;

public class SideMenuPreferences {

    /**
     * Returns null when no level supplies an id. It also returns null when the id matches no
     * action, and then the missing id is reported through ErrorsHandler as well.
     */
    public static ActionItem getLeftMenuAction(ActionItem currentAction, BranchItem branch) {
        ActionItem menuAction = null;

        String leftMenuActionId = getLeftMenuActionId(currentAction, branch);

        if (!TextUtils.isEmpty(leftMenuActionId)) {
            menuAction = AppData.findActionWithId(leftMenuActionId);

            if (menuAction == null) {
                ErrorsHandler.showError("Error: action not found", "Left side menu action '" + leftMenuActionId + "' was not found.", false);
            }
        }

        return menuAction;
    }

    private static String getLeftMenuActionId(ActionItem currentAction, BranchItem branch) {
        // 1st: view-specific screen value
        if (currentAction != null && currentAction.getActionConfig() != null && !TextUtils.isEmpty(currentAction.getActionConfig().left_menu_action_id)) {
            return currentAction.getActionConfig().left_menu_action_id;
        }
        // 2nd: branch-specific value
        else if (branch != null && !TextUtils.isEmpty(branch.left_menu_action_id)) {
            return branch.left_menu_action_id;
        }
        // normal value
        else if (AppData.getApplicationSettings() != null) {
            return AppData.getApplicationSettings().left_menu_action_id;
        }
        else {
            return null;
        }
    }

    /**
     * The width string is chosen with the same precedence as the menu id and converted to pixels
     * by GlobalHelper.toPixels.
     */
    public static int getLeftMenuActionWidthInPixels(ActionItem currentAction, BranchItem branch) {
        return GlobalHelper.toPixels(getLeftMenuActionWidth(currentAction, branch));
    }

    private static String getLeftMenuActionWidth(ActionItem currentAction, BranchItem branch) {
        // 1st: view-specific screen value
        if (currentAction != null && currentAction.getActionConfig() != null && !TextUtils.isEmpty(currentAction.getActionConfig().left_menu_action_width)) {
            return currentAction.getActionConfig().left_menu_action_width;
        }
        // 2nd: branch-specific value
        else if (branch != null && !TextUtils.isEmpty(branch.left_menu_action_width)) {
            return branch.left_menu_action_width;
        }
        // normal value
        else if (AppData.getApplicationSettings() != null) {
            return AppData.getApplicationSettings().left_menu_action_width;
        }
        else {
            return null;
        }
    }
}
