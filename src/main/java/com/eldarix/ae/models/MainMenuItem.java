/*
 * Describes one configurable menu action as filled from JSON by Gson, with nearly every setting
 * kept as a string. Its getters turn flag strings into booleans through GlobalHelper.getBoolean
 * and wrap most text fields with GlobalHelper.getStringOrEmpty. The createRefreshActionFlags and
 * createRefreshParamsForDynamicContent methods copy these settings into a RefreshActionFlags,
 * which then drives a refresh and supplies its cache key.
 * RefreshActionFlags.createParamsForSyncOpenRefresh also reads this item to build flags for a
 * sync-open refresh.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.braintree.PurchaseInfo;
import com.eldarix.ae.estimote.LocationRegion;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.helpers.GlobalHelper;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuItem implements Serializable {

    private String id;
    private String action;
    private String action_config;
    private String text;
    private String icon;
    private String image;
    private String open_popup;
    private String fallback_id;
    private String back_button;
    private String sync_open;
    private String disable_cache;
    private String sync_close;
    private String sync_upload;
    private String keep_user_data;
    private String tab_id;
    private String variable;

    public String viewport;

    private String max_dimensions;
    private String fb_title;
    private String fb_message;
    private String adcolony_zoneid;
    private String context;
    private String use_branch;
    private String container_id;
    private String country;
    private String cache_expiry_time;

    private String token;
    public String div_id;
    public String view_id;
    public String title;

    private String producttype_android;

    /**
     * A non-empty platform-specific open_url_android takes precedence. When it is null or "" the
     * URL falls back to action_config, so one JSON field can serve both as an action id and as a
     * URL.
     */
    public String getOpenUrl() {
        return open_url_android != null && open_url_android.length() > 0 ? open_url_android : getAction_config();
    }
    
    public String delay;
    public String custom_dialog;



    /**
     * Gson maps the JSON key product_id_android onto this field, so the Java name differs from the
     * wire name.
     */
    @SerializedName("product_id_android")
    public String productId;

    private String open_url_android;

    private LocationRegion region;

    /**
     * Gson reads this value from the JSON key region_id.
     */
    @SerializedName("region_id")
    private String regionId;

    /**
     * variablesData() returns this exact map instance, not a copy, and it stays null when the JSON
     * has no such key.
     */
    private HashMap<String,String> set_variables_data;

    private String use_dynamic_content;

    private String send_ids;
    private String loader_off;
    private String block_ui;

    private ArticleTransition transition;
    public DivLayout layout;

    public ComponentStyle component_style;

    public String share_title;
    public String share_description;
    public String share_image;
    public String serverside_resizing;
    public PurchaseInfo purchase_info;
    public ArrayList<String> read_permissions;

    private String tap_to_close;
    private String swipe_to_close;
    private String background;

    public boolean useBranch() {
        return GlobalHelper.getBoolean(use_branch);
    }

    public boolean hasBackgroundBlur() {
        // Only the exact, case-sensitive string "blur" counts, and a null background gives false.
        return "blur".equals(background);
    }

    public boolean hasTapToClose() {
        return GlobalHelper.getBoolean(tap_to_close);
    }

    public boolean hasSwipeToClose() {
        return GlobalHelper.getBoolean(swipe_to_close);
    }

    public JsonElement variables;

    /**
     * Sets only the id, so every other field stays null until it is assigned.
     */
    public MainMenuItem(String id) {
        this.id = id;
    }

    public MainMenuItem() {

    }

    public String getId() {
        return GlobalHelper.getStringOrEmpty(id);
    }

    public String getAction() {
        return GlobalHelper.getStringOrEmpty(action);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction_config() {
        return GlobalHelper.getStringOrEmpty(action_config);
    }

    public void setAction_config(String action_config) {
        this.action_config = action_config;
    }

    public String getText() {
        return GlobalHelper.getStringOrEmpty(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return GlobalHelper.getStringOrEmpty(icon);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImage() {
        return GlobalHelper.getStringOrEmpty(image);
    }

    public String getFallback_id() {
        return GlobalHelper.getStringOrEmpty(fallback_id);
    }

    public boolean getIsOpen_popup() {
        return GlobalHelper.getBoolean(open_popup);
    }

    public boolean isBackButtonEnabled() {
        return GlobalHelper.getBoolean(back_button);
    }

    public boolean getIsSyncOpen() {
        return GlobalHelper.getBoolean(sync_open);

    }

    public boolean disableCache() {
        return GlobalHelper.getBoolean(disable_cache);
    }

    public HashMap<String,String> variablesData() {
        return set_variables_data;
    }

    public boolean getIsSyncClose() {
        return GlobalHelper.getBoolean(sync_close);
    }

    /**
     * Package-private because only code in this package reads it: createRefreshActionFlags here
     * and RefreshActionFlags.createParamsForSyncOpenRefresh.
     */
    boolean getKeepUserData() {
        return GlobalHelper.getBoolean(keep_user_data);
    }

    public boolean getIsSyncUpload() {
        return GlobalHelper.getBoolean(sync_upload);
    }

    public String getMaxDimensions() {
        return GlobalHelper.getStringOrEmpty(max_dimensions);
    }

    public String getTabId() {
        // For an "open-tab" action the target tab comes from action_config. Any other action
        // returns the raw tab_id field, which is not wrapped with getStringOrEmpty and may be
        // null.
        return "open-tab".equals(action) ? getAction_config() : tab_id;
    }

    public String getVariable() {
        return GlobalHelper.getStringOrEmpty(variable);
    }

    public String getFb_title() {
        return GlobalHelper.getStringOrEmpty(fb_title);
    }

    public String getFb_message() {
        return GlobalHelper.getStringOrEmpty(fb_message);
    }

    public String getAdcolony_zoneid() {
        return GlobalHelper.getStringOrEmpty(adcolony_zoneid);
    }

    public String getContext() {
        return GlobalHelper.getStringOrEmpty(context);
    }

    public String getProductType() { return GlobalHelper.getStringOrEmpty(producttype_android); }

    public String getProductId() { return GlobalHelper.getStringOrEmpty(productId); }

    public String getViewport() { return GlobalHelper.getStringOrEmpty(viewport); }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * These accessors return their raw fields without the getStringOrEmpty wrapping used by the
     * string getters above.
     */
    public String getToken() { return token; }


    public LocationRegion getRegion() { return region; }

    public String getCountry() { return country; }

    public String getRegionId() { return regionId; }

    public String getContainerId() { return container_id; }

    public boolean hasDynamicContent() {
        return GlobalHelper.getBoolean(use_dynamic_content);
    }

    /**
     * Private flags that are read only when building RefreshActionFlags.
     */
    private boolean hasSendIds() { return GlobalHelper.getBoolean(send_ids); }

    private boolean isLoaderOff() {
        return GlobalHelper.getBoolean(loader_off);
    }

    public boolean isBlockUI() {
        return GlobalHelper.getBoolean(block_ui);
    }

    public RefreshActionFlags createRefreshActionFlags() {
        // The flags take the raw id field rather than getId(), so a missing id reaches
        // RefreshActionFlags as null.
        RefreshActionFlags ret = new RefreshActionFlags(id);
        ret.keepUserData = getKeepUserData();
        ret.viewport = getViewport();
        ret.sendIds = hasSendIds();
        ret.transition = transition;
        ret.setContext(getContext());
        ret.tabId = getTabId();
        ret.blockUI = isBlockUI();
        ret.use_dynamic_content = hasDynamicContent();
        // cache_expiry_time is stored as text and becomes a number only here, through
        // GlobalHelper.toInt.
        ret.cache_expiry_time = GlobalHelper.toInt(cache_expiry_time);
        ret.disable_cache = disableCache();

        // refreshAnimation defaults to true in RefreshActionFlags, so loader_off can only switch
        // the animation off. It never turns it back on.
        if (isLoaderOff()) {
            ret.refreshAnimation = false;
        }

        return ret;
    }

    /**
     * Starts from the same flags as createRefreshActionFlags and adds to them only when
     * use_dynamic_content is set. Only in that case is vc dereferenced, so vc can be null for
     * items without dynamic content.
     */
    public RefreshActionFlags createRefreshParamsForDynamicContent(FragmentMain vc) {
        RefreshActionFlags refreshParams = createRefreshActionFlags();

        if (hasDynamicContent()) {
            String playActionId = vc.getAction().getPlayActionId();
            refreshParams.playActionId = playActionId;
            // This key overrides context and the composite key in RefreshActionFlags.getCacheKey.
            // For example, id "7", play action "42" and refreshAfterOpenMenuId "9" give "7;42;9",
            // and a null part is formatted as the text "null".
            refreshParams.cache_key = String.format("%s;%s;%s", id, playActionId, vc.refreshAfterOpenMenuId);
        }
        return refreshParams;
    }

    public ArticleTransition getTransition() {
        return transition;
    }
}
