/*
 * Builds a page-dot indicator wrapped in a padded frame, styles it from an ArticleViewItem's
 * colors and animation name, and then binds it to a SwipePageView among the screen's controls.
 * newInstance creates the wrapper and its inner CustomPageIndicator, then posts
 * linkSwipeNavigation so the controls map is read only after the current UI work finishes. Linking
 * uses the lone swipe view when exactly one exists; otherwise it matches the indicator item's
 * swipe_id against the swipe items' ids. CustomPageIndicator remembers its linked pager and
 * ignores a new one while the old pager is still attached in the article view.
 */
package com.eldarix.ae.Views.SwipePage.indicator;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldarix.ae.Views.SwipePage.SwipePageView;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import java.util.Map;

public class SwipePageIndicator extends FrameLayout {
    /**
     * Set in newInstance through setPageIndicator; linkSwipeNavigation reaches it through
     * getPageIndicator to do the binding.
     */
    private CustomPageIndicator pageIndicator;
    /**
     * Passed to CustomPageIndicator.setViewPager, which asks it whether the already linked pager
     * still has a parent.
     */
    private FragmentArticleView articleView;

    public static View newInstance(Context context, ArticleViewItem item, final Map<ArticleViewItem, Boolean> addedUiElements, FragmentArticleView articleView) {
        SwipePageIndicator frameWrapper = new SwipePageIndicator(context);

        // The inner indicator is the view that draws the dots; the frame only centres it and adds
        // padding.
        CustomPageIndicator pageIndicatorView = new CustomPageIndicator(context);
        frameWrapper.setPageIndicator(pageIndicatorView);
        frameWrapper.articleView = articleView;

        // A null color leaves the library's default color for that state.
        if (item.getActive_color() != null) pageIndicatorView.setSelectedColor(item.getActive_color());
        if (item.getInactive_color() != null) pageIndicatorView.setUnselectedColor(item.getInactive_color());

        setIndicatorAnimationType(item, pageIndicatorView);

        FrameLayout.LayoutParams insideChildParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        insideChildParams.gravity = Gravity.CENTER;
        pageIndicatorView.setLayoutParams(insideChildParams);

        frameWrapper.addView(pageIndicatorView);
        // Adds 15dp above and below the dots and no horizontal padding.
        frameWrapper.setPadding(0, GlobalHelper.dipToDevicePixels(15), 0, GlobalHelper.dipToDevicePixels(15));

        // Schedule linking the swipe navigation after controls are initialized.
        frameWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, so the map is read at that point and includes
                // entries added after newInstance returns.
                linkSwipeNavigation(addedUiElements);
            }
        });

        return frameWrapper;
    }

    /**
     * Link swipe-navigation feature with appropriate swipe-view if we have one or many swipe-views
     */
    public static void linkSwipeNavigation(Map<ArticleViewItem, Boolean> controls) {
        // First pass counts items of type swipe whose UI view is a SwipePageView. lastSwipeItem
        // keeps the last one found in keySet order, which is the only one when the count is 1.
        int swipeCount = 0;
        ArticleViewItem lastSwipeItem = null;
        for (ArticleViewItem viewItem : controls.keySet()) {
            if (viewItem.getType() == ArticleViewItem.Type.swipe && viewItem.getDataViewInUi() instanceof SwipePageView) {
                swipeCount++;
                lastSwipeItem = viewItem;
            }
        }

        // There is no "swipe" component
        if (swipeCount == 0) return;

        // Second pass visits every item whose UI view is a SwipePageIndicator and links each one
        // independently.
        for (ArticleViewItem viewItem : controls.keySet()) {
            if (viewItem.getDataViewInUi() instanceof SwipePageIndicator) {
                SwipePageIndicator indicator = (SwipePageIndicator) viewItem.getDataViewInUi();
                // For example, with two swipe views on screen, each indicator must name its target
                // through swipe_id.
                if (swipeCount > 1) {
                    // This is case when we have many "swipeable" components, so we must define the link between "swipe-navigation" component ane actual "swipeable" component
                    String swipeId = viewItem.getSwipe_id();

                    if (TextUtils.isEmpty(swipeId)) {
                        ErrorsHandler.showError("swipe-navigation", "We have more than one 'swipe' component, 'swipe-navigation' must define 'swipe_id'", false);
                        // An indicator without swipe_id is reported and left unlinked, and the
                        // loop moves on to the other indicators.
                        continue;
                    }

                    // Search for item with defined ID.
                    for (ArticleViewItem swipeItem : controls.keySet()) {
                        // Calling equals on swipeId tolerates items whose id is null. If no id
                        // matches, the indicator stays unlinked and no error is shown.
                        if (swipeId.equals(swipeItem.getId()) && swipeItem.getDataViewInUi() instanceof SwipePageView) {
                            indicator.getPageIndicator().setViewPager((SwipePageView) swipeItem.getDataViewInUi(), indicator.articleView);
                            break;
                        }
                    }
                } else if (swipeCount == 1) {
                    // This is case when have only one "swipeable" component on screen, so it is linked directly without "swipe_id"
                    indicator.getPageIndicator().setViewPager((SwipePageView) lastSwipeItem.getDataViewInUi(), indicator.articleView);
                } else {
                    ErrorsHandler.showError("swipe-navigation", "No 'swipe' component found to link with 'swipe-navigation'", false);
                }
            }
        }
    }

    /**
     * Set indicator animation type depending on the item's animation type
     */
    private static void setIndicatorAnimationType(ArticleViewItem item, CustomPageIndicator pageIndicatorView) {
        AnimationType animationType;

        // Switches on the item's animation_type string. Any name that matches none of the
        // constants gets the WORM animation.
        switch (item.getAnimation_type()) {
            case TYPE_NONE:
                animationType = AnimationType.NONE;
                break;
            case TYPE_SCALE:
                animationType = AnimationType.SCALE;
                break;
            case TYPE_SWAP:
                animationType = AnimationType.SWAP;
                break;
            case TYPE_SLIDE:
                animationType = AnimationType.SLIDE;
                break;
            case TYPE_WORM:
                animationType = AnimationType.WORM;
                break;
            case TYPE_COLOR:
                animationType = AnimationType.COLOR;
                break;
            case TYPE_THIN_WORM:
                animationType = AnimationType.THIN_WORM;
                break;
            case TYPE_DROP:
                animationType = AnimationType.DROP;
                break;
            case TYPE_FILL:
                animationType = AnimationType.FILL;
                break;
            default:
                animationType = AnimationType.WORM;
        }

        pageIndicatorView.setAnimationType(animationType);
    }

    /**
     * These must stay compile-time constant strings so the switch can use them as case labels.
     */
    private static final String TYPE_NONE = "none";
    private static final String TYPE_SCALE = "scale";
    private static final String TYPE_SWAP = "swap";
    private static final String TYPE_SLIDE = "slide";
    private static final String TYPE_WORM = "worm";
    private static final String TYPE_COLOR = "color";
    private static final String TYPE_THIN_WORM = "thin_worm";
    private static final String TYPE_DROP = "drop";
    private static final String TYPE_FILL = "fill";

    public SwipePageIndicator(Context context) {
        super(context);
    }

    public CustomPageIndicator getPageIndicator() {
        return pageIndicator;
    }

    public void setPageIndicator(CustomPageIndicator pageIndicator) {
        this.pageIndicator = pageIndicator;
    }

    /**
     * Adds a record of the linked pager to the library indicator, so that repeated link passes do
     * not rebind it.
     */
    static class CustomPageIndicator extends PageIndicatorView {
        private ViewPager linkedViewPager;

        public CustomPageIndicator(Context context) {
            super(context);
        }

        /**
         * articleView is used only when a pager is already linked, to check whether that pager is
         * still attached.
         */
        public void setViewPager(@Nullable ViewPager viewPager, FragmentArticleView articleView) {
            // Prevent multiple assigning of "viewPager" when one is already linked and still attached
            if (linkedViewPager == null || !articleView.viewHasParent(linkedViewPager)) {
                // A pager is accepted when none is linked yet or when the previous one has lost
                // its parent. This lets a rebuilt screen rebind the indicator, while a second pass
                // on the same screen leaves it alone.
                linkedViewPager = viewPager;
                // The library call subscribes the dots to this pager's page changes.
                super.setViewPager(viewPager);
            }
        }
    }
}
