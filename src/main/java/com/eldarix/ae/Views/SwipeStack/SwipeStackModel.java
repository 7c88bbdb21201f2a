package com.eldarix.ae.Views.SwipeStack;

import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

import java.util.ArrayList;

/**
 * Process-wide state of the swipe stack; it outlives any one stack view. It keeps the ids of
 * cards swiped out whose refresh is still pending (old ids), the id of the top card so a rebuilt
 * stack can restore it, and the history of swiped cards used by "back" swipes (last = most recent).
 */
public class SwipeStackModel {
    private static final String TAG = "ae.swipestack";
    private static SwipeStackModel instance;

    private ArrayList<String> oldIds = new ArrayList<>();
    private ArrayList<ArticleViewItem> previousItems = new ArrayList<>();
    private String topItemId;

    public static SwipeStackModel getInstance() {
        if (instance == null) {
            instance = new SwipeStackModel();
        }
        return instance;
    }

    /**
     * Returns the item itself when it has a swipe id, otherwise the first descendant (depth-first,
     * in child order) that has one. Null when there is none or the item is null.
     */
    public static ArticleViewItem findItemWithSwipeId(ArticleViewItem item) {
        if (item == null) {
            return null;
        }
        if (item.getFirstSwipeId() != null) {
            return item;
        }
        ArrayList<ArticleViewItem> children = item.getChildren();
        if (children != null) {
            for (ArticleViewItem child : children) {
                ArticleViewItem found = findItemWithSwipeId(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * First swipe ids of cards swiped out whose refresh has not completed yet.
     */
    public ArrayList<String> getOldIds() {
        return oldIds;
    }

    public void addOldItem(String firstSwipeId) {
        Logger.d(TAG, "addOldItem " + firstSwipeId);
        if (firstSwipeId != null) {
            oldIds.add(firstSwipeId);
        }
    }

    /**
     * Removes one occurrence, so an id added twice stays old until both refreshes complete.
     */
    public void removeOldItem(String firstSwipeId) {
        Logger.d(TAG, "removeOldItem " + firstSwipeId);
        if (firstSwipeId != null) {
            oldIds.remove(firstSwipeId);
        }
    }

    public String getTopItemId() {
        return topItemId;
    }

    public void setTopItemId(String id) {
        topItemId = id;
    }

    /**
     * Pushes a swiped card onto the history.
     */
    public void addPreviousItem(ArticleViewItem parentItem) {
        if (parentItem != null) {
            previousItems.add(parentItem);
        }
    }

    /**
     * Pops the most recently swiped card, or returns null when the history is empty.
     */
    public ArticleViewItem removePreviousItem() {
        if (previousItems.isEmpty()) {
            return null;
        }
        return previousItems.remove(previousItems.size() - 1);
    }

    /**
     * Replaces the history with the stack's swipe_back_content (last element = most recent).
     * Without that content the current history is kept.
     */
    public void setPreviousItems(ArticleViewItem swipestackItem) {
        if (swipestackItem != null && swipestackItem.swipe_back_content != null) {
            previousItems.clear();
            for (ArticleViewItem item : swipestackItem.swipe_back_content) {
                if (item != null) {
                    previousItems.add(item);
                }
            }
        }
    }

    /**
     * Reports each new card whose swipe id is already old or in the history of swiped cards:
     * the content should no longer hold a card that was swiped away.
     */
    public void showErrorIfNewItemsContainsOld(ArrayList<ArticleViewItem> items) {
        if (items == null) {
            return;
        }
        ArrayList<String> swipedIds = new ArrayList<>(oldIds);
        for (ArticleViewItem previous : previousItems) {
            ArticleViewItem withId = findItemWithSwipeId(previous);
            if (withId != null) {
                swipedIds.add(withId.getFirstSwipeId());
            }
        }

        for (ArticleViewItem item : items) {
            ArticleViewItem withId = findItemWithSwipeId(item);
            if (withId != null && swipedIds.contains(withId.getFirstSwipeId())) {
                Logger.e(TAG, "new content contains swiped card: " + withId.getFirstSwipeId());
                ErrorsHandler.showError("Swipestack", "Card with id:" + withId.getFirstSwipeId() + " was already swiped", false);
            }
        }
    }
}
