/*
 * Shows a stack of swipeable cards built from the swipe content of an ArticleViewItem, keeping at
 * most two cards on screen and queuing the rest in nextViewItems. setupFromViewItem must run
 * first: it stores the fragment that builds card views and puts the previously recorded top card
 * at the head of the queue. updateFromViewItem then reconciles new content with the cards already
 * shown, and addSwipeCardsFromNextItems tops the stack back up. State is shared with the
 * SwipeStackModel singleton, which holds swiped-out (old) ids, the current top id and the previous
 * items.
 */
package com.eldarix.ae.Views.SwipeStack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SwipeStackView extends FrameLayout  {

    private static final String TAG = "ae.swipestack";

    /**
     * Cap on attached cards: addSwipeCardsFromNextItems fills up to it, and
     * removeExtraVisibleCards trims back down to it.
     */
    private static final int SWIPE_ITEMS_IN_UI = 2;
    /**
     * A weak reference does not keep the fragment reachable; once get() returns null, addSwipeCard
     * attaches nothing.
     */
    private WeakReference<FragmentArticleView> articleFragment;

    /**
     * Queue of cards waiting to be shown; the head is attached next, behind the existing cards.
     */
    private ArrayList <ArticleViewItem> nextViewItems = new ArrayList<ArticleViewItem>();
    /**
     * Index 0 is the top card; entries are the items returned by findItemWithSwipeId, not the
     * content items themselves.
     */
    private ArrayList <ArticleViewItem> visibleViewItems = new ArrayList<ArticleViewItem>();
    public ArticleViewItem leftOverlayItem;
    public ArticleViewItem rightOverlayItem;
    public ArticleViewItem upOverlayItem;
    public ArticleViewItem downOverlayItem;

    public SwipeStackView(Context context) {
        this(context, null);
    }

    public SwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void logIdsFromArray(String title, ArrayList <ArticleViewItem> itemArray){
    }



    /**
     * While the model still holds old ids, the top-card check is skipped and only the queue is
     * rebuilt. Otherwise the top card is kept only if the new content has an item with the same
     * first swipe id and identical JSON; any other outcome clears every visible card so the new
     * content repopulates the stack.
     */
    public void updateFromViewItem(ArticleViewItem viewItem) {
        Logger.d("atrace.swipestack", "updateFromViewItem");

        logIdsFromArray("visible items:", visibleViewItems);
        logIdsFromArray("next items:", nextViewItems);

        // Old items are removed only when all swipestack pending actions are empty
        if (SwipeStackModel.getInstance().getOldIds().size() != 0) {
            Logger.d(TAG,"has refresh actions on the queue");

        } else {
            // Top visible card should be updated
            // If content is empty we do not remove card

            if (visibleViewItems.size() > 0 && viewItem.getSwipeContent().size() > 0 &&
                    visibleViewItems.get(0).getViewInUi() != null &&
                    visibleViewItems.get(0).getViewInUi().getVisibility() == View.VISIBLE) {

                Logger.d("atrace.swipestack", "checking top card");
                // Top card can change as card queue may not contain it or it can be pulled up
                ArticleViewItem topItem = visibleViewItems.get(0);
                // Both sides are resolved to their swipe-id carrying items so cards are matched by
                // first swipe id, not by object identity.
                ArticleViewItem topItemWithId = SwipeStackModel.findItemWithSwipeId(topItem);

                String newTopJson = null;
                for (int i=0; i < viewItem.getSwipeContent().size(); i++) {
                    ArticleViewItem newItem = viewItem.getSwipeContent().get(i);
                    ArticleViewItem newItemWithId = SwipeStackModel.findItemWithSwipeId(newItem);
                    if (newItemWithId == null) {
                        ErrorsHandler.showError("Swipestack error","swipestack contains item without id", false);
                    } else {
                        String newItemSwipeId = newItemWithId.getFirstSwipeId();
                        if (topItemWithId.getFirstSwipeId().equals(newItemSwipeId)) {
                            newTopJson = newItem.getJson();
                            if (i != 0) {
                                Logger.e(TAG, "previous top card is with position: "+ i);
                            }
                            break;
                        }
                    }
                }

                ArticleViewItem topCard = getParentItem(topItem);
                // The JSON is compared on the item tagged on the layout's direct child, because
                // the top item's own view may be nested inside that card.
                String oldTopJson = topCard != null ? topCard.getJson() : topItem.getJson();
                // Example: top card id a, new content [b, a] with a changed JSON: newTopJson
                // differs, so both visible cards go and getNewItemsFromArray later requeues a and
                // b.
                if (newTopJson == null || !newTopJson.equals(oldTopJson)) {
                    Logger.d("atrace.swipestack", "top card is not the same");
                    while (visibleViewItems.size() > 0 ) {
                        // markAsOld is false so the removed ids do not land in the old-id list,
                        // which would filter them out of the rebuilt queue.
                        removeItemFromUI(visibleViewItems.get(0), false);
                    }
                }

                SwipeStackModel.getInstance().setPreviousItems(viewItem);
            }

            SwipeStackModel.getInstance().showErrorIfNewItemsContainsOld(viewItem.getSwipeContent());

        }

        leftOverlayItem = viewItem.overlay_left;
        rightOverlayItem = viewItem.overlay_right;

        // Runs after any clearing above, so the visible-id filter sees only the cards that
        // survived.
        ArrayList<ArticleViewItem> newItems = getNewItemsFromArray(viewItem.getSwipeContent());
        // Save the list of items
        nextViewItems.clear();
        nextViewItems.addAll(newItems);

        addSwipeCardsFromNextItems();
    }

    /**
     * Keeps the input order but drops items without a swipe id (after showing an error), items
     * whose id is in the model's old ids, and items already visible. Example: visible [a], old
     * {b}, content [a, b, c] gives [c].
     */
    private ArrayList<ArticleViewItem> getNewItemsFromArray(ArrayList<ArticleViewItem> items) {
        ArrayList <ArticleViewItem> newItems = new ArrayList<>();
        ArrayList <String> visibleItemIds = new ArrayList<>();

        for (ArticleViewItem visibleItem: visibleViewItems) {
            visibleItemIds.add(visibleItem.getFirstSwipeId());
        }

        logIdsFromArray("new content:", items);

        for (int i = 0; i < items.size(); i++) {
            ArticleViewItem newItem = items.get(i);

            ArticleViewItem newItemWithId = SwipeStackModel.findItemWithSwipeId(newItem);

            if (newItemWithId == null) {
                ErrorsHandler.showError("Swipestack error","swipestack contains item without id", false);

            } else {

                String newItemSwipeId = newItemWithId.getFirstSwipeId();
                if (!SwipeStackModel.getInstance().getOldIds().contains(newItemSwipeId)) {
                    int visibleIndex = visibleItemIds.indexOf(newItemSwipeId);
                    if (visibleIndex < 0) {
                        newItems.add(newItem);
                    }
                }


            }
        }

        // log newItems:
        logIdsFromArray("new items:", newItems);

        return newItems;
    }

    // when displaying first time
    public void setupFromViewItem(ArticleViewItem viewItem, FragmentArticleView fragmentArticleView) {
        // Must run before any card is added, since addSwipeCard reads this reference to build
        // views.
        articleFragment = new WeakReference<>(fragmentArticleView);
        // Store all overlays
        updateOverlays(viewItem);

        ArrayList<ArticleViewItem> newItems = getNewItemsFromArray(viewItem.getSwipeContent());

        // Previous top card is moved back to the top, wherever it is now
        String topItemId = SwipeStackModel.getInstance().getTopItemId();
        // Null on first display; every item is then simply appended in content order.
        if (topItemId == null) {
            Logger.w(TAG,"no previous top item");
        }

        boolean topCardFound = false;
        // The item matching the stored top id goes to the head of the queue and the rest keep
        // their order; with top id c and new items [a, b, c] the queue becomes [c, a, b].
        for (int i = 0; i < newItems.size(); i++) {
            ArticleViewItem nextItem = newItems.get(i);
            ArticleViewItem itemWithId = SwipeStackModel.findItemWithSwipeId(nextItem);
            if (itemWithId == null) {
                ErrorsHandler.showError("Swipestack error","swipestack contains item without id", false);
            } else {
                if (topItemId!= null && topItemId.equals(itemWithId.getFirstSwipeId())) {
                    Logger.w(TAG,"move top item id from index:" + i);
                    topCardFound = true;
                    nextViewItems.add(0, nextItem);
                } else {
                    nextViewItems.add(nextItem);
                }
            }
        }

        SwipeStackModel.getInstance().setPreviousItems(viewItem);

        if (!topCardFound && topItemId != null) {
            Logger.e(TAG,"previous top item not found: "+topItemId);
        }

        addSwipeCardsFromNextItems();

    }

    /**
     * Builds the view through the fragment, but attaches it only when the resolved item reports a
     * view in the UI. A non-positive style height falls back to MATCH_PARENT.
     */
    public void addSwipeCard(ArticleViewItem viewItem, boolean addToFront) {
        if (viewItem != null) {
            FragmentArticleView fragmentArticleView = articleFragment.get();
            if (fragmentArticleView != null) {
                View view = fragmentArticleView.createViewForArticleItem(viewItem, true);
                ArticleViewItem articleViewItem = SwipeStackModel.findItemWithSwipeId(viewItem);

                if (articleViewItem != null && articleViewItem.getViewInUi() != null) {
                    int height = viewItem.getFinalStyle().getHeightInPixels();
                    if (height <= 0) {
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    view.setLayoutParams(layoutParams);
                    // Save item so that later we could know which one is swiped out
                    view.setTag(R.id.tag_view_item, viewItem);

                    // FrameLayout draws later children on top: a front card is added as the last
                    // child and list index 0 and becomes the top id, while a back card goes to
                    // child index 0 and the end of the list.
                    if (addToFront) {
                        addView(view);
                        visibleViewItems.add(0, articleViewItem);
                        SwipeStackModel.getInstance().setTopItemId(articleViewItem.getFirstSwipeId());
                    } else {
                        addView(view, 0);
                        visibleViewItems.add(articleViewItem);
                    }

                }
            }
        }
    }

    void checkIfSwipeCardAlreadyExists(ArticleViewItem viewItem) {
        ArticleViewItem viewItemWithSwipeId = SwipeStackModel.getInstance().findItemWithSwipeId(viewItem);
        for (ArticleViewItem nextItem: nextViewItems) {

            ArticleViewItem nextItemWithSwipeId = SwipeStackModel.getInstance().findItemWithSwipeId(nextItem);
            if (nextItemWithSwipeId.getFirstSwipeId().equals(viewItemWithSwipeId.getFirstSwipeId())) {
                ErrorsHandler.showError("Swipestack","Card with id:"+viewItemWithSwipeId.getFirstSwipeId() + " is already in the swipestack", false);
            }

        }
    }

    /**
     * The bottom card's tagged item is read before removal because once detached its view no
     * longer leads up to this layout; it is pushed to the queue head so it returns first.
     */
    public void removeExtraVisibleCards() {
        while (visibleViewItems.size() > SWIPE_ITEMS_IN_UI) {
            ArticleViewItem bottomItem = getParentItem(visibleViewItems.get(visibleViewItems.size()-1));
            removeItemFromUI(visibleViewItems.get(visibleViewItems.size()-1), false);

            nextViewItems.add( 0, bottomItem);
        }
    }

    /**
     * Returns the top card, or null when the stack is empty.
     */
    public ArticleViewItem getVisibleItemWithSwipeId() {
        if (visibleViewItems.size() == 0) {
            return null;
        }
        return visibleViewItems.get(0);
    }

    public void addSwipeCardsFromNextItems() {
        // Each head item is dequeued even when addSwipeCard attaches nothing, so the loop ends
        // once the queue is empty or two cards are visible.
        while (nextViewItems.size()>0 && visibleViewItems.size() < SWIPE_ITEMS_IN_UI) {

            ArticleViewItem viewItem = nextViewItems.get(0);
            addSwipeCard(viewItem, false);
            nextViewItems.remove(0);
        }

        // get current top item id
        String topItemId = getVisibleSwipeId();
        SwipeStackModel.getInstance().setTopItemId(topItemId);
    }

    private String getVisibleSwipeId() {
        if (visibleViewItems.size() == 0) {
            return null;
        }

        return visibleViewItems.get(0).getFirstSwipeId();
    }

    /**
     * Climbs the parent chain to the direct child of this layout and returns the item tagged on
     * it; null when the item has no view or the view is not inside this layout.
     */
    public ArticleViewItem getParentItem(ArticleViewItem item) {
        View view = item.getViewInUi();

        while (view != null && view.getParent() != this) {
            view = (View) view.getParent();
        }

        if (view == null) {
            return null;
        } else  {
            ArticleViewItem parentItem = (ArticleViewItem)view.getTag(R.id.tag_view_item);
            return parentItem;
        }
    }

    /**
     * Removes the whole card, not only the item's nested view, and drops the item from the visible
     * list even when no view is found.
     */
    public void removeItemFromUI(ArticleViewItem item, boolean markAsOld) {
        View view = item.getViewInUi();
        // find the child of this layout that holds the item's view
        while (view != null && view.getParent() != this) {
            view = (View) view.getParent();
        }

        if (view != null) {
            removeView(view);
        }

        visibleViewItems.remove(item);

        if (markAsOld) {
            // Old ids are excluded from later queues, and while any remain updateFromViewItem
            // skips its top-card check.
            SwipeStackModel.getInstance().addOldItem(item.getFirstSwipeId());
        }
    }

    /**
     * Sets all four overlays, whereas updateFromViewItem refreshes only left and right.
     */
    public void updateOverlays(ArticleViewItem viewItem) {
        leftOverlayItem = viewItem.overlay_left;
        rightOverlayItem = viewItem.overlay_right;
        upOverlayItem = viewItem.overlay_up;
        downOverlayItem = viewItem.overlay_down;
    }

    /**
     * Uses the same fragment factory as the cards but does not add the view to this layout.
     */
    public View createOverlayView(ArticleViewItem viewItem) {
        View view = articleFragment.get().createViewForArticleItem(viewItem, true);
        return view;
    }

}
