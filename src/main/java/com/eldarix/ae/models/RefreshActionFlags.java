/*
 * Carries every option for one refresh action: which menu and action to play, the referring action
 * and branch, the tab, cache control, animation, containers and paging. MainMenuItem and
 * createParamsForSyncOpenRefresh fill an instance, and RefreshActionListener callbacks receive it
 * as the refresh proceeds. getCacheKey derives the cache key from these fields in a fixed order of
 * preference.
 */
package com.eldarix.ae.models;

import android.text.TextUtils;
import android.view.View;

import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;

import java.util.Collection;
import java.util.HashMap;

public class RefreshActionFlags
{
    /**
     * Kept private with a getter and setter, unlike most fields here. It is one part of the
     * composite key in getCacheKey.
     */
    private String menuId;

    public String playActionId;

    public String refActionId;

    public boolean skipActionBarUpdate = false;

    public boolean forceRefreshAction = false;

    public boolean sendIds = false;

    public String tabId;

    public String refBranchId;

    /**
     * A non-empty context is used directly as the cache key whenever cache_key is empty.
     */
    private String context;


    public ArticleTransition transition;

    /**
     * Defaults to true; MainMenuItem.createRefreshActionFlags sets it to false when the item's
     * loader_off flag is on.
     */
    public boolean refreshAnimation = true;

    public boolean keepUserData;

    public boolean isRemoveItem = false;

    public boolean checkJson = false;

    public boolean skipScroll = false;

    public boolean downloadScrollableImages = true;

    /**
     * The values, not the keys, are appended to the composite cache key.
     */
    public HashMap<String, String> container_ids;

    public String container_id;

    public String purchase_product_id;
    public String purchase_completed;

    public boolean update_cache;

    public boolean replaceDynamicContentOnly = false;

    public String viewport;

    public boolean use_dynamic_content= false;

    public String swipeId;

    public View sender;

    public String cache_key;

    public int next_page_id;

    public long cache_expiry_time;

    public String touchid_result;

    public String poll;

    public String checksum;

    public String adWatch;

    public boolean disable_cache;

    public long request_time;

    public boolean cache_request;

    public String firstSwipeId;

    public boolean keepKeypadOn;

    public boolean world_ending;

    public boolean blockUI;

    public RefreshActionFlags() {}

    public RefreshActionFlags(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuId(){
        return menuId;
    }

    public void setPlayActionId(String actionId){
        this.playActionId = actionId;
    }

    public void setMenuId(String id){
      this.menuId = id;
    }

    public void setRefActionId(String refActionId){
      this.refActionId = refActionId;
    }

    public void setRefBranchId(String branchId) {
       this.refBranchId = branchId;
    }

    public String getSwipeId() {
        return swipeId;
    }

    public void setPoll(String poll) {
        this.poll = poll;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public static RefreshActionFlags createParamsForSyncOpenRefresh(MainMenuItem menuItem, FragmentArticleView fragment) {
        // For a sync-open refresh, action_config holds the id of the action to open. AppData
        // resolves it first to its branch and then to the action itself.
        String actionId = menuItem.getAction_config();
        RefreshActionFlags refreshParams  = new RefreshActionFlags();

        BranchItem branch = AppData.getBranchByActionId(actionId);

        String playActionId = null;

        if (branch != null) {
          ActionItem action = AppData.findActionWithId(branch, actionId);
          if (action != null) {
              playActionId = action.getPlayActionId();
          }
        }

        // When the branch or action is missing, an error is shown and the play action becomes "",
        // so the refresh still proceeds instead of failing on null.
        if (playActionId == null) {
            ErrorsHandler.showError("Unknown action", "createParamsForSyncOpenRefresh: '" + actionId + "'", false);
            playActionId = "";
        }

        // Caching is on unless the item sets disable_cache.
        refreshParams.update_cache = !menuItem.disableCache();
        refreshParams.setPlayActionId(playActionId);

        refreshParams.setMenuId(menuItem.getId());
        refreshParams.keepUserData = menuItem.getKeepUserData();
        // A sync-open refresh always gets tab id "-1" rather than the item's own tab.
        refreshParams.tabId = "-1";
        // The referring branch and action come from the calling fragment, so its getBranch() and
        // getAction() must not return null.
        refreshParams.setRefBranchId(fragment.getBranch().getId());
        refreshParams.setRefActionId(fragment.getAction().getPlayActionId());
        refreshParams.setContext(menuItem.getContext());
        return refreshParams;
    }

    /**
     * Picks the first non-empty source, where TextUtils.isEmpty treats null and "" alike. It tries
     * an explicit cache_key first, then context, and last a composite of menuId, refActionId and
     * refBranchId.
     */
    public String getCacheKey() {
        String key;

        if (!TextUtils.isEmpty(cache_key)) {
            key = cache_key;

        }else if (!TextUtils.isEmpty(context)) {
            key = context;

        }else {
            // For example, menuId "5", refActionId "3" and refBranchId "8" give "m:5;ra:3;rb:8".
            key = "m:" + GlobalHelper.getStringOrEmpty(menuId)
                    + ";ra:" + GlobalHelper.getStringOrEmpty(refActionId)
                    + ";rb:" + GlobalHelper.getStringOrEmpty(refBranchId);

            if (key.length() == 0) {
                key = null;

            } else {
                // Each container id is appended with no separator before it. With {x: "c1"} the
                // key above becomes "m:5;ra:3;rb:8con:c1", and with several ids the order follows
                // the HashMap's value iteration.
                if (container_ids != null && container_ids.size() > 0) {
                    Collection<String> values = container_ids.values();

                    for (String id : values) {
                        key += "con:" + id;
                    }
                }
            }
        }

        return key;
    }
}
