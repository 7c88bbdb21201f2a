/*
 * Lazily created process-wide singleton holding (containerId, itemId) pairs for swipe items that
 * have been removed. SwipePageAdapter adds a pair when it removes a card and checks the list to
 * skip those items when it is built. Pair compares both members by value, so a freshly built pair
 * matches a stored one.
 */
package com.eldarix.ae.Views.SwipePage;

import android.util.Pair;

import com.eldarix.ae.helpers.Logger;

import java.util.ArrayList;

public class SwipePageModel {
    private static final String TAG = "ae.swipe";
    private static SwipePageModel instance;

    private ArrayList<Pair<String, String>> oldIds = new ArrayList<>();

    boolean isItemRemoved(String containerId, String itemId) {
        Logger.d(TAG, "addOldItem" + itemId);
        // A null container id or item id is never reported as removed.
        if (containerId == null || itemId == null) {
            return false;
        }
        Pair<String, String> item = new Pair<>(containerId, itemId);
        boolean isOld = oldIds.contains(item);
        return isOld;
    }

    public void addOldItem(String containerId, String itemId) {
        Logger.d(TAG, "addOldItem" + itemId);
        // Duplicate pairs can be added; removeOldItem removes one occurrence per call.
        oldIds.add(new Pair(containerId, itemId));
    }

    public void removeOldItem(String containerId, String itemId) {
        Logger.d(TAG, "removeOldItem" + itemId);
        if (containerId == null || itemId == null) {
            return;
        }
        oldIds.remove(new Pair(containerId, itemId));
    }

    public static SwipePageModel getInstance() {
        // Created on first call and then held in the static field for the rest of the process.
        if (instance == null) {
            instance = new SwipePageModel();
        }
        return instance;
    }
}
