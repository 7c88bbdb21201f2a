package com.eldarix.ae.Views.SwipePage;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.RefreshActionFlags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager adapter for a container item's swipe content; each page is a LinearLayout wrapping the
 * view the fragment builds for that item.
 */
public class SwipePageAdapter extends PagerAdapter {

    private static final int ITEMS_BEFORE_END = 5;
    private ArrayList<ArticleViewItem> items = new ArrayList<>();
    private HashMap<String, ArticleViewItem> idMap= new HashMap<>();
    /**
     * Held weakly so the adapter does not keep the fragment alive; every use checks for null
     * first.
     */
    private WeakReference<FragmentArticleView> fragmentArticle;
    /**
     * Null means no refresh yet, true means the last refresh was near the end and false near the
     * start; a refresh fires only when the end being approached differs from the last one.
     */
    private Boolean lastRefreshWasNearEnd = null;
    private ArticleViewItem containerItem;
    private boolean mIsUpdating = false;

    public SwipePageAdapter(ArticleViewItem containerItem, FragmentArticleView fragmentArticle) {
        Logger.i("ae.swipe", "SwipePageAdapter, items : "+containerItem.getSwipeContent().size());
        this.fragmentArticle = new WeakReference<>(fragmentArticle);
        this.containerItem = containerItem;

        String ids = "";
        for (ArticleViewItem i : containerItem.getSwipeContent()) {
            if (i != null) {
                // if item has been deleted we do not add it
                if (SwipePageModel.getInstance().isItemRemoved(getContainerId(), i.getSwipe_id())) {
                    Logger.i("ae.swipe", "skipe deleted item:" + i.getSwipe_id());
                    continue;
                }
                items.add(i);
                // Items with the same swipe id share one map entry, which is what the size check
                // below detects.
                idMap.put(i.getSwipe_id(), i);
                ids += i.getSwipe_id() + ",";
            } else {
                ErrorsHandler.showError("Error", "Trying to add null item in swipe", false);
            }
        }
        Logger.d("ae.swipe", "SwipePageAdapter, ids:" + ids);
        if (idMap.size() != items.size())
            Logger.e("ae.swipe", "SwipePageAdapter, duplicate items");
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param collection The containing View in which the page will be shown.
     * @param position   The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        // The position must lie within items.
        ArticleViewItem item = items.get(position);
        Logger.i("ae.swipe", "instantiateItem: " + position + " id:" + item.getSwipe_id());

        LinearLayout contentWrapper = null;

        // When the fragment is gone, no page is added and an empty untagged wrapper is returned.
        FragmentArticleView vc = fragmentArticle.get();
        if (vc != null) {
            View actualContent = vc.createViewForArticleItem(item, false);
            // wrap the content in a full-size container
            contentWrapper = new LinearLayout(actualContent.getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            contentWrapper.addView(actualContent);

            // Content that only wraps its height is stretched to fill the page.
            if (actualContent.getLayoutParams() != null && actualContent.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                actualContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            contentWrapper.setLayoutParams(params);
            // the tag lets getItemPosition find the page by its swipe id
            contentWrapper.setTag(item.getSwipe_id());
            collection.addView(contentWrapper);
        }
        if (contentWrapper == null) {
            contentWrapper = new LinearLayout(collection.getContext());
        }
        return contentWrapper;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
     * required for a PagerAdapter to function properly.
     *
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the wrapper view itself, so identity is the match.
        return view == object;
    }

    /**
     * Called when the a change in the shown pages has been completed.  At this
     * point you must ensure that all of the pages have actually been added or
     * removed from the container as appropriate.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        mIsUpdating = false;
    }

    /**
     * Called when a change in the shown pages is going to start being made.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        super.startUpdate(container);
        // The flag is true from startUpdate until the matching finishUpdate.
        mIsUpdating = true;
    }

    boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * This method allows the container to evaluate where the current item is and
     * whether it should remove it or not. Pages are matched by the swipe id stored
     * in their tag; pages that no longer match an item get POSITION_NONE.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        Logger.i("ae.swipe", "getItemPosition: " + object);
        View view = ((View) object);

        for (int i = 0; i < items.size(); i++) {
            ArticleViewItem item = items.get(i);

            // Items with an empty swipe id never match, so their pages get POSITION_NONE and are
            // rebuilt on every notifyDataSetChanged.
            if (item.getSwipe_id().length() > 0 && item.getSwipe_id().equals(view.getTag())) {
                return i;
            }
        }

        return POSITION_NONE;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by instantiateItem.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Logger.i("ae.swipe", "destroyItem: " + position);
        container.removeView((View) object);
    }

    /**
     * Return the proportional width of a given page, as a percentage
     * of the ViewPager's measured width from 0.f-1.f
     */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    /**
     * Returns the swipe id, or the index as text when the id is empty or the index is out of
     * range; index 3 with an empty id gives "3".
     */
    String getItemIdOrIndForInd(int ind) {
        if(ind>=0 && ind<items.size()) {
            String newId = items.get(ind).getSwipe_id();
            if (newId.length() == 0) {
                newId = String.valueOf(ind);
            }
            return newId;
        }
        return String.valueOf(ind);
    }

    /**
     * Removes the first item matching each flag's swipe id and ignores ids not present; the pager
     * is notified once, after all removals.
     */
    void removeCards(ArrayList<RefreshActionFlags> params) {
        Logger.i("ae.swipe", "removeCards: "+params);
        for (RefreshActionFlags p : params) {
            String id = p.swipeId;
            for (ArticleViewItem i : items) {
                if (i.getSwipe_id().equals(id)) {
                    removeCard(items.indexOf(i), p);
                    // Leaving the loop right after the removal avoids iterating a list that has
                    // just changed.
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    // NOTE: do NOT call notifyDataSetChanged()
    private void removeCard(int pos, RefreshActionFlags params) {
        Logger.i("ae.swipe", "removeCard: "+pos+"id: "+params.getSwipeId());

        if(pos>=0 && pos<items.size()) {
            // The id is recorded in SwipePageModel, so an adapter rebuilt later from the same
            // content skips this item.
            items.remove(pos);
            params.refreshAnimation = false;

            params.isRemoveItem = true;
            params.container_id = getContainerId();
            SwipePageModel.getInstance().addOldItem(params.container_id, params.swipeId);

            FragmentArticleView vc = fragmentArticle.get();
            if (vc != null) {
                vc.refreshActionWithParams(params);
            }
        }
    }

    /**
     * Index of the last saved swipe id for this container, or 0 when none is saved or it is no
     * longer present.
     */
    Integer getLastPosition() {
        String lastSavedSwipeId = AppData.getLocalSettings().getLastSavedSwipeId(containerItem.getId());

        if (lastSavedSwipeId != null) {
            for (ArticleViewItem i : items) {
                if (lastSavedSwipeId.equals(i.getSwipe_id())) {
                    Logger.i("ae.swipe", "item with id:" + lastSavedSwipeId + "found");
                    return items.indexOf(i);
                }

            }
            // else
            Logger.i("ae.swipe", "item with id:" + lastSavedSwipeId + " not found");
        }
        return 0;
    }

    String getContainerId() {
        return containerItem.getId();
    }

    /**
     * Null when the position is out of range or the item has no title.
     */
    public String getTitleForPos(int position) {
        // get title for current position of swipe content
        String title = null;
        if(position >=0 && position<items.size()) {
            ArticleViewItem item = items.get(position);
            title = item.topbar_title;
        }
        return title;
    }


    /**
     * Asks the fragment to refresh a dynamic swipe when the user moves near
     * either end of it.
     */
    void updateDataSourceIfNecessary(int old_position, int current_position) {
        boolean needs_refresh = false;

        // Only dynamic containers refresh.
        if (containerItem.isDynamic()) {

            // Moving backwards into the first ITEMS_BEFORE_END pages, such as from 5 to 4.
            if (current_position < ITEMS_BEFORE_END && old_position > current_position) {
                if (lastRefreshWasNearEnd == null || lastRefreshWasNearEnd == true) {
                    lastRefreshWasNearEnd = false;
                    needs_refresh = true;
                }
            } else if (current_position >= (items.size() - ITEMS_BEFORE_END) && old_position < current_position) {
                if (lastRefreshWasNearEnd == null || lastRefreshWasNearEnd == false) {
                    lastRefreshWasNearEnd = true;
                    needs_refresh = true;
                }
            }

            if (needs_refresh) {
                RefreshActionFlags params = new RefreshActionFlags();
                params.swipeId = getItemIdOrIndForInd(current_position);
                params.world_ending = true;
                params.refreshAnimation = false;
                params.sendIds = true;

                FragmentArticleView vc = fragmentArticle.get();
                if (vc != null) {
                    vc.refreshActionWithParams(params);
                }
            }
        }
    }
}
