/*
 * A horizontally swiping pager of article cards, built on a smooth-scrolling ViewPager, whose page
 * animation is picked from the item's transition setting. newInstance wires up the adapter,
 * transformer, saved position and title, then copies the page index from an earlier pager with the
 * same id. Each page selection updates the top bar title, may store the position, and asks the
 * adapter to refresh its data. Removing a card takes two steps: removeCurrentItemWithAnimation
 * queues flags and scrolls away, and finishRemoveItem hands the queue to the adapter once
 * scrolling is idle or no neighbour exists.
 */
package com.eldarix.ae.Views.SwipePage;

import android.content.Context;
import android.support.v4.view.SmoothScrollViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.Views.AEViewWitState;
import com.eldarix.ae.Views.SwipePage.indicator.SwipePageIndicator;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ArticleTransition;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.StyleItem;
import com.eldarix.ae.transformers.AccordionTransformer;
import com.eldarix.ae.transformers.BackgroundToForegroundTransformer;
import com.eldarix.ae.transformers.BaseTransformer;
import com.eldarix.ae.transformers.CubeInTransformer;
import com.eldarix.ae.transformers.CubeOutTransformer;
import com.eldarix.ae.transformers.DefaultTransformer;
import com.eldarix.ae.transformers.DepthPageTransformer;
import com.eldarix.ae.transformers.DrawFromBackTransformer;
import com.eldarix.ae.transformers.FadeTransformer;
import com.eldarix.ae.transformers.FlipHorizontalTransformer;
import com.eldarix.ae.transformers.ForegroundToBackgroundTransformer;
import com.eldarix.ae.transformers.RotateDownTransformer;
import com.eldarix.ae.transformers.StackTransformer;
import com.eldarix.ae.transformers.TabletTransformer;
import com.eldarix.ae.transformers.ZoomInTransformer;
import com.eldarix.ae.transformers.ZoomOutPageTransformer;
import com.eldarix.ae.transformers.ZoomOutTransformer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SwipePageView extends SmoothScrollViewPager implements AEViewWitState {
    /**
     * When true, every page selection stores the current item id under the adapter's container id
     * in local settings.
     */
    public boolean rememberPosition = false;
    /**
     * Stays null until setPageTransform installs a transformer or a removal creates a
     * DefaultTransformer; its useRemovePageTransformer flag switches it to the remove animation.
     */
    private BaseTransformer currentPageTransformer;
    /**
     * Removals waiting for the scroll to settle; while it is non-empty, onPageSelected skips the
     * adapter's data update.
     */
    private ArrayList<RefreshActionFlags> flagsForRemove = new ArrayList<>();
    /**
     * Starts at -1 so the first selection after creation never triggers
     * updateDataSourceIfNecessary.
     */
    private int lastPosition = -1;
    private boolean mIsIdle = true;
    /**
     * Pointer id captured on ACTION_DOWN; stays -1 until the first touch, and while -1 the move
     * handling is skipped.
     */
    private int mActivePointerId = -1;
    private float initialMotionY = 0;
    private float initialMotionX = 0;

    /**
     * Registered only by the one-argument constructor.
     */
    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.i("ae.swipe", "onPageSelected(" + position + ")");

            setTopBarTitle();
            String itemId = getCurrentItemIdOrInd();

            if (rememberPosition) {
                AppData.getLocalSettings().setLastSavedSwipeId(getAdapter().getContainerId(), itemId);
            }

            // Two conditions gate the refresh: a previous page must exist, and no removal may be
            // pending, so the scroll started by a removal does not refresh data before the cards
            // are gone.
            if (lastPosition > -1 && flagsForRemove.size() == 0) {
                getAdapter().updateDataSourceIfNecessary(lastPosition, position);
            }

            lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Logger.i("ae.swipe", "onPageScrollStateChanged(" + state + ")");
            // Pending removals run only after the scroll away from the removed page has settled.
            if (state == SCROLL_STATE_IDLE) {
                finishRemoveItem();
                mIsIdle = true;
            } else {
                mIsIdle = false;
            }
        }
    };

    /**
     * Programmatic construction enables swiping and registers the listener; newInstance relies on
     * this constructor.
     */
    public SwipePageView(Context context) {
        super(context);
        setSwipeIsEnabled(true);
        addOnPageChangeListener(listener);
    }

    /**
     * The layout-inflation constructor neither enables swiping nor registers the listener, so
     * title, saved-position and data updates on selection do not run for such instances.
     */
    public SwipePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static SwipePageView newInstance(Context context, ArticleViewItem item, final SwipePageAdapter mainAdapter,
                                            final StyleItem style, final Map<ArticleViewItem, Boolean> addedUiElements, FragmentArticleView fragment) {

        SwipePageView ViewPager = new SwipePageView(context);
        ViewPager.setAdapter(mainAdapter);
        ViewPager.setPageTransform(item);

        ViewPager.rememberPosition = item.getRememberPosition();
        // Keeps two pages on each side of the current one attached.
        ViewPager.setOffscreenPageLimit(2);

        // The saved position is restored before the title is set, so the title matches the
        // restored page.
        if (item.getRememberPosition()) {
            ViewPager.restoreLastPosition();
        }

        ViewPager.setTopBarTitle();

        StyleHelper.setHeightFromStyle(ViewPager, style);

        // Lowers the base ViewPager's private touch slop to 2 pixels so a drag starts sooner; if
        // the field is absent, the error is printed and the default slop stays.
        try {
            Field mTouchSlop = ViewPager.class.getDeclaredField("mTouchSlop");
            mTouchSlop.setAccessible(true);
            mTouchSlop.set(ViewPager, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A matching earlier swipe control needs the same non-empty id with preservePosition set
        // on the new item; its current page index is copied, overriding a restored position.
        for (ArticleViewItem control : addedUiElements.keySet()) {
            if (control.getType() == ArticleViewItem.Type.swipe) {
                if (item.getPreservePosition() && !item.getId().isEmpty() && control.getId().equals(item.getId())) {
                    if (control.getDataViewInUi() instanceof SwipePageView) {
                        SwipePageView pager = (SwipePageView) control.getDataViewInUi();
                        int ind = pager.getCurrentItem();
                        ViewPager.setCurrentItem(ind);
                    }
                }
            }
        }

        // Posted to the view's message queue so indicator linking runs after newInstance returns,
        // not during construction.
        ViewPager.post(new Runnable() {
            @Override
            public void run() {
                SwipePageIndicator.linkSwipeNavigation(addedUiElements);
            }
        });

        return ViewPager;
    }

    public String getTopBarTitle() {
        String title = getAdapter().getTitleForPos(getCurrentItem());
        return title;
    }

    /**
     * The title comes from the adapter for the current page and is pushed to the ActivityMain
     * singleton.
     */
    public void setTopBarTitle() {
        String title = getAdapter().getTitleForPos(getCurrentItem());

        // don't override the existing title if we don't have anything
        if (!TextUtils.isEmpty(title)) {
            ActivityMain.getInstance().setTopBarTitle(title);
        }
    }


    /**
     * For WRAP_CONTENT dimensions, the pager sizes itself from its first child. Example: height is
     * WRAP_CONTENT and the child measures 480 px with an unspecified spec, so the pager's spec
     * becomes EXACTLY 480 and its layout height is set to 480. Later passes then see a fixed
     * height and skip this branch.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;

        if (wrapHeight || wrapWidth) {
            View firstChild = this.getChildAt(0);

            // With no child yet, a base measure pass runs first so ViewPager can populate its
            // pages.
            if (firstChild == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                firstChild = this.getChildAt(0);
            }

            if (firstChild != null) {
                if (wrapWidth) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    // The child is temporarily set to WRAP_CONTENT so its measurement reflects its
                    // content rather than filling the parent.
                    firstChild.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                if (wrapHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    firstChild.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                firstChild.measure(widthMeasureSpec, heightMeasureSpec);

                int height = firstChild.getMeasuredHeight();
                int width = firstChild.getMeasuredWidth();

                if (width > 0 && wrapWidth) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    this.getLayoutParams().width = width;
                }

                if (height > 0 && wrapHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    this.getLayoutParams().height = height;
                }

                // The child's layout params go back to MATCH_PARENT after sizing, so pages still
                // fill the pager.
                firstChild.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                firstChild.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Even after the base pass there is no child, so the size that pass measured is
                // fixed into the layout params.
                if (wrapWidth) {
                    this.getLayoutParams().width = this.getMeasuredWidth();
                }

                if (wrapHeight) {
                    this.getLayoutParams().height = this.getMeasuredHeight();
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The remove animation defaults to accordion when the flags carry no transition. The target
     * page is the next one, or the previous one at the end; with count 3 and current 2, index 3 is
     * out of range, so 1 is used. With a single page the target is -1 and the removal finishes at
     * once without a scroll.
     */
    public void removeCurrentItemWithAnimation(RefreshActionFlags flags) {
        if (currentPageTransformer == null) {
            currentPageTransformer = new DefaultTransformer();
        }

        currentPageTransformer.setRemovePageTransformer(getTransformerFromTransition(flags.transition, ArticleTransition.accordion));
        currentPageTransformer.useRemovePageTransformer = true;
        flagsForRemove.add(flags);
        // The id is taken before setCurrentItem moves away from the page being removed.
        flags.swipeId = getCurrentItemIdOrInd();

        int nextItemInd = getCurrentItem() + 1;

        if (nextItemInd >= getAdapter().getCount()) {
            nextItemInd = getCurrentItem() - 1;
        }

        if (nextItemInd > -1) {
            setCurrentItem(nextItemInd, true);
        } else {
            finishRemoveItem();
        }
    }

    /**
     * Called when scrolling turns idle or directly when there is no neighbour; the remove
     * animation is switched off before the cards are removed.
     */
    private void finishRemoveItem() {
        Logger.i("ae.swipe", "finishRemoveItem");

        if (currentPageTransformer != null) {
            currentPageTransformer.useRemovePageTransformer = false;
        }

        if (flagsForRemove.size() > 0) {
            // The queue is copied and cleared before removeCards, so any call made during removal
            // finds it empty and the adapter gets its own list.
            ArrayList<RefreshActionFlags> temp = new ArrayList<>(flagsForRemove);
            flagsForRemove.clear();
            getAdapter().removeCards(temp);
        }
    }

    /**
     * A null transition falls back to defTransition and then to slide; any enum value without a
     * case below returns null.
     */
    public static BaseTransformer getTransformerFromTransition(ArticleTransition transition, ArticleTransition defTransition) {
        if (transition == null) {
            transition = defTransition;
        }

        if (transition == null) {
            transition = ArticleTransition.slide;
        }

        BaseTransformer result = null;

        switch (transition) {
            case fade:
                result = new FadeTransformer();
                break;
            case slide:
                result = new DefaultTransformer();
                break;
            case accordion:
                result = new AccordionTransformer();
                break;
            case toforeground:
                result = new BackgroundToForegroundTransformer();
                break;
            case cubein:
                result = new CubeInTransformer();
                break;
            case cubeout:
                result = new CubeOutTransformer();
                break;
            case depth:
                result = new DepthPageTransformer();
                break;
            case drawfromback:
                result = new DrawFromBackTransformer();
                break;
            case flip:
                result = new FlipHorizontalTransformer();
                break;
            case tobackground:
                result = new ForegroundToBackgroundTransformer();
                break;
            case rotatedown:
                result = new RotateDownTransformer();
                break;
            case rotateup:
                result = new AccordionTransformer();
                break;
            case stack:
                result = new StackTransformer();
                break;
            case tablet:
                result = new TabletTransformer();
                break;
            case zoomin:
                result = new ZoomInTransformer();
                break;
            case zoomeout:
                result = new ZoomOutTransformer();
                break;
            case zoomeoutslide:
                result = new ZoomOutPageTransformer();
                break;
        }

        return result;
    }

    /**
     * A null transition leaves the current transformer in place; otherwise the new one is
     * installed with normal drawing order.
     */
    public void setPageTransform(ArticleViewItem viewItem) {
        ArticleTransition transition = viewItem.getTransition();

        if (transition != null) {
            currentPageTransformer = getTransformerFromTransition(transition, ArticleTransition.slide);
            setPageTransformer(false, currentPageTransformer);
        }
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        Logger.i("ae.swipe","setPageTransformer"+((transformer != null) ? transformer.getClass() : "null"));
        super.setPageTransformer(reverseDrawingOrder, transformer);
    }

    /**
     * Casts the base adapter, so it throws ClassCastException if any other adapter type was set.
     */
    public SwipePageAdapter getAdapter() {
        return (SwipePageAdapter) super.getAdapter();
    }


    public String getCurrentItemIdOrInd() {
        int ind = getCurrentItem();
        return getAdapter().getItemIdOrIndForInd(ind);
    }

    /**
     * Jumps without animation; a null position from the adapter leaves the current page unchanged.
     */
    public void restoreLastPosition() {
        Logger.i("ae.swipe", "restoreLastPosition");
        Integer pos = getAdapter().getLastPosition();

        if (pos != null) {
            setCurrentItem(pos, false);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Logger.i("ae.swipe", "setCurrentItem:" +item+", "+smoothScroll);
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Also reports idle while the adapter is updating, even in the middle of a scroll.
     */
    public boolean isIdle() {
        return mIsIdle || getAdapter().isUpdating();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Adjusts ViewPager's private mInitialMotionY via reflection depending on
        // whether the drag is mostly horizontal or vertical.

        try {
            // The down event records the pointer and start point that later moves are compared
            // against.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mActivePointerId = ev.getPointerId(0);
                initialMotionY = ev.getY();
                initialMotionX = ev.getX();
            }

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                Field mInitialMotionY = ViewPager.class.getDeclaredField("mInitialMotionY");
                mInitialMotionY.setAccessible(true);

                if (mActivePointerId != -1) {
                    float xpos = ev.getX(mActivePointerId);
                    float Ypos = ev.getY(mActivePointerId);

                    float dx = Math.abs(initialMotionX - xpos);
                    float dy = Math.abs(initialMotionY - Ypos);

                    // Example: down at (100, 200), move to (160, 210) gives dx 60 and dy 10, so
                    // the base Y is set to 212. A mostly vertical move restores it to 200.
                    if (dx > dy) {
                        mInitialMotionY.set(this, ev.getY() + 2);
                    } else {
                        mInitialMotionY.set(this, initialMotionY);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void saveState(ArticleViewItem viewItem) {
        Logger.i("ae.ui", "save state:" + getCurrentItem() + " for:" + viewItem.toString());

        if (viewItem.viewState == null) {
            viewItem.viewState = new HashMap<>();
        }

        // The page index is stored under the "position" key, creating the map if needed.
        viewItem.viewState.put("position", getCurrentItem());
    }

    @Override
    public void restoreState(ArticleViewItem viewItem) {
        Logger.i("ae.ui", "restore state for " + viewItem.toString());

        if (viewItem.viewState == null) {
            Logger.i("ae.ui", "view state is null");
        } else {
            // The stored value must be an Integer or the cast throws; a missing map or key leaves
            // the page unchanged.
            Integer position = (Integer) viewItem.viewState.get("position");

            if (position != null) {
                setCurrentItem(position);
            }
        }
    }
}
