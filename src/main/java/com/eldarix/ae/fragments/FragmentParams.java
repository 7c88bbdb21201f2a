package com.eldarix.ae.fragments;

import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.ArticleTransition;

/**
 * Used as a container for parameters going to a fragment. Fields marked transient are not
 * persisted.
 */
public class FragmentParams {
    public transient ActionItem mAction;
    public String mActionId;
    public transient ArticleTransition openTransition;
    public transient int scrollPosition;
    public String mTabId;
    public boolean mCompleteAfterOpen = false;
    public boolean mSyncClose = false;
    public boolean isPopup = false;

    /**
     * Package-private, so only classes in this package create instances.
     */
    FragmentParams() {
    }
}
