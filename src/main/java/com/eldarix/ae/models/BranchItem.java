package com.eldarix.ae.models;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A branch (a menu of actions). JSON keys read (flags are "1"/"0"):
 * id, name, checksum, order (number, sort key), open_on_start, show_in_mainmenu, actionlist,
 * actionlist_background, image, icon, margin ("top right bottom left" in % of the screen width),
 * background_color, text_color, colors (main colours), endpoint, endpoint_type, hide_menubar,
 * hide_menubar_mainmenu, swipe, swipe_freely, swipe_remember_position, show_swipe_navigation,
 * aggressive_loading, count_backwards, count_backwards_num, count_points_icon,
 * left_menu_action_id, left_menu_action_width, and actions (the actions as {"1":action,"2":...}
 * or as an array). An entry with only id and checksum means the branch has not changed.
 * In the branches file the actions are kept as loaded_actions (an array).
 */
public class BranchItem {

    private String id;
    private String name;
    private String checksum;
    private String order;

    public String open_on_start;
    public String left_menu_action_id;
    public String left_menu_action_width;

    private String show_in_mainmenu;
    private String actionlist;
    private String actionlist_background;
    private String image;
    private String icon;
    private String margin;
    private String background_color;
    private String text_color;
    private MainColorsItem colors;
    private String endpoint;
    private String endpoint_type;
    private String hide_menubar;
    private String hide_menubar_mainmenu;
    private String swipe;
    private String swipe_freely;
    private String swipe_remember_position;
    private String show_swipe_navigation;
    private String aggressive_loading;
    private String count_backwards;
    private String count_backwards_num;
    private String count_points_icon;

    /**
     * The actions as the server sent them; null once they are turned into loaded_actions.
     */
    private JsonElement actions;

    private volatile ArrayList<ActionItem> loaded_actions;

    public BranchItem() {
    }

    public String getId() {
        return GlobalHelper.getStringOrEmpty(id);
    }

    public String getName() {
        return GlobalHelper.getStringOrEmpty(name);
    }

    public String getChecksum() {
        return GlobalHelper.getStringOrEmpty(checksum);
    }

    public int getOrder() {
        return GlobalHelper.toInt(order);
    }

    /**
     * The live list of the branch's actions; never null.
     */
    public ArrayList<ActionItem> getLoadedActions() {
        ArrayList<ActionItem> result = loaded_actions;
        if (result == null) {
            synchronized (this) {
                if (loaded_actions == null) {
                    loaded_actions = new ArrayList<ActionItem>();
                }
                result = loaded_actions;
            }
        }
        return result;
    }

    public void setLoadedActions(ArrayList<ActionItem> actions) {
        loaded_actions = actions;
    }

    /**
     * Turns the server's actions into the loaded actions. An object is read from key "1" on and
     * stops at the first missing number, as the actions responses are; an array is read whole.
     * Entries that are not actions or fail to parse are left out.
     */
    public void convertToLoadedActions() {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        if (actions != null && actions.isJsonObject()) {
            JsonObject object = actions.getAsJsonObject();
            int i = 1;
            while (object.has(String.valueOf(i))) {
                addAction(items, object.get(String.valueOf(i)));
                i++;
            }
        } else if (actions != null && actions.isJsonArray()) {
            JsonArray array = actions.getAsJsonArray();
            for (JsonElement element : array) {
                addAction(items, element);
            }
        }

        Logger.i("aetrace", "branch " + getId() + " has " + items.size() + " actions");

        setLoadedActions(items);
        actions = null;
    }

    private void addAction(ArrayList<ActionItem> items, JsonElement element) {
        try {
            ActionItem item = JsonParseHelper.getGson().fromJson(element, ActionItem.class);
            if (item != null) {
                // the time the action arrived, from which its timers count down
                item.setLastUpdateTimeNow();
                items.add(item);
            }
        } catch (Exception ex) {
            Logger.e("aetrace", "could not deserialize action of branch " + getId() + ": " + ex.getMessage());
        }
    }

    /**
     * True when the entry carries nothing but its id and checksum.
     */
    public boolean hasOnlyChecksum() {
        return name == null && actions == null && loaded_actions == null;
    }

    public MainColorsItem getMainColors() {
        return colors;
    }

    /**
     * The colour, image, icon, margin and endpoint getters return null when unset.
     */
    public String getBackgroundColor() {
        return background_color;
    }

    public String getTextColor() {
        return text_color;
    }

    public String getImage() {
        return image;
    }

    public String getIcon() {
        return icon;
    }

    public String getMargin() {
        return margin;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getEndpointType() {
        return endpoint_type;
    }

    public boolean isOpenOnStart() {
        return GlobalHelper.getBoolean(open_on_start);
    }

    public boolean isVisibleInMainMenu() {
        return GlobalHelper.getBoolean(show_in_mainmenu);
    }

    /**
     * An action-list branch opens as a list of its actions.
     */
    public boolean isActionList() {
        return GlobalHelper.getBoolean(actionlist);
    }

    public String getActionListBackground() {
        return GlobalHelper.getStringOrEmpty(actionlist_background);
    }

    public boolean isSwipe() {
        return GlobalHelper.getBoolean(swipe);
    }

    public boolean isSwipeFreely() {
        return GlobalHelper.getBoolean(swipe_freely);
    }

    public boolean isSwipeRememberPosition() {
        return GlobalHelper.getBoolean(swipe_remember_position);
    }

    public boolean showSwipeNavigation() {
        return GlobalHelper.getBoolean(show_swipe_navigation);
    }

    public boolean hasHideMenuBar() {
        return GlobalHelper.getBoolean(hide_menubar);
    }

    public boolean hasHideMenuBarMainMenu() {
        return GlobalHelper.getBoolean(hide_menubar_mainmenu);
    }

    /**
     * In an aggressive branch the next view opens before the server has confirmed the completion.
     */
    public boolean isAgressiveLoading() {
        return GlobalHelper.getBoolean(aggressive_loading);
    }

    /**
     * A count-backwards branch shows a counter that wrong answers lower.
     */
    public boolean isCountBackwardsEnabled() {
        return GlobalHelper.getBoolean(count_backwards);
    }

    public int getCountBackwardsNum() {
        return GlobalHelper.toInt(count_backwards_num);
    }

    public String getCountPointsIcon() {
        return GlobalHelper.getStringOrEmpty(count_points_icon);
    }

    /**
     * Lowers the counter by points, not below 0, when counting backwards is on and the counter is
     * above 0, and saves the branches. For example 5 minus 3 gives 2, and 2 minus 3 gives 0.
     */
    public void decreaseBackwardPointsIfPossible(int points) {
        if (!isCountBackwardsEnabled()) {
            return;
        }

        int current = getCountBackwardsNum();

        if (current > 0 && points > 0) {
            int updated = Math.max(0, current - points);
            count_backwards_num = String.valueOf(updated);

            Logger.i("aetrace", "branch " + getId() + " backwards counter " + current + " -> " + updated);

            AppData.getLocalSettings().saveBranchesToFileAsync();
        }
    }
}
