/*
 * Stand-in for android-spinnerwheel's AbstractWheel (antistatic.spinnerwheel): a wheel picker of the adapter's
 * items. The platform ScrollView does the dragging and flinging over a column of the adapter's item views; the
 * wheel shows the set number of items, snaps to the item nearest the middle when the scroll ends, and tells its
 * scrolling listeners when moving starts and when it rests on an item. Written from this app's calls only.
 */
package antistatic.spinnerwheel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends FrameLayout {

    /** How long the scroll must have been still before it counts as ended, in ms. */
    private static final long SETTLE_DELAY_MS = 60;

    private final WheelScrollView mScrollView;
    private final LinearLayout mItemsLayout;
    private final View mTopSpace;
    private final View mBottomSpace;
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private ArrayWheelAdapter<?> mAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;
    private int mItemHeight = 0;
    private boolean mScrolling = false;
    private boolean mTouching = false;
    /** Set while the wheel moves itself without telling the listeners (setCurrentItem, layout). */
    private boolean mSilentScroll = false;
    private ObjectAnimator mAnimator;

    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            settle();
        }
    };

    public AbstractWheel(Context context) {
        this(context, null, 0);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScrollView = new WheelScrollView(context);
        mScrollView.setVerticalScrollBarEnabled(false);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mTopSpace = new View(context);
        mBottomSpace = new View(context);
        mItemsLayout.addView(mTopSpace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mItemsLayout.addView(mBottomSpace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mScrollView.addView(mItemsLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        mItemsLayout.removeAllViews();
        mItemsLayout.addView(mTopSpace);
        int count = adapter != null ? adapter.getItemsCount() : 0;
        for (int i = 0; i < count; i++) {
            mItemsLayout.addView(adapter.getItem(i, mItemsLayout));
        }
        mItemsLayout.addView(mBottomSpace);
        mCurrentItem = clamp(mCurrentItem);
        requestLayout();
    }

    /** Number of items that fit the wheel's height (when the layout leaves the height open). */
    public void setVisibleItems(int count) {
        mVisibleItems = Math.max(1, count);
        requestLayout();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Shows the item in the middle at once, without telling the scrolling listeners. */
    public void setCurrentItem(int index) {
        stopAnimation();
        mCurrentItem = clamp(index);
        if (mItemHeight > 0) {
            mSilentScroll = true;
            mScrollView.scrollTo(0, mCurrentItem * mItemHeight);
            mSilentScroll = false;
        }
    }

    /**
     * Turns the wheel to the item over time ms, telling the scrolling listeners as a user's scroll does. Before
     * the wheel is laid out it just takes the item.
     */
    public void scroll(int item, int time) {
        int target = clamp(item);
        if (mItemHeight <= 0) {
            mCurrentItem = target;
            return;
        }
        int to = target * mItemHeight;
        if (to == mScrollView.getScrollY()) {
            return;
        }
        stopAnimation();
        mAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", mScrollView.getScrollY(), to);
        mAnimator.setDuration(Math.max(0, time));
        mAnimator.start();
    }

    protected int getItemHeight() {
        return mItemHeight;
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private int getItemsCount() {
        return mAdapter != null ? mAdapter.getItemsCount() : 0;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, getItemsCount() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // all items share the height of the first one
        View sample = getItemsCount() > 0 ? mItemsLayout.getChildAt(1) : null;
        if (sample != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST);
            sample.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = sample.getMeasuredHeight();
        } else {
            mItemHeight = 0;
        }
        int desired = mVisibleItems * mItemHeight + getPaddingTop() + getPaddingBottom();
        int height = resolveSize(desired, heightMeasureSpec);
        // room above the first and below the last item, so that each can reach the middle
        int free = Math.max(0, height - getPaddingTop() - getPaddingBottom() - mItemHeight);
        for (int i = 1; i <= getItemsCount(); i++) {
            mItemsLayout.getChildAt(i).getLayoutParams().height = mItemHeight;
        }
        mTopSpace.getLayoutParams().height = free / 2;
        mBottomSpace.getLayoutParams().height = free - free / 2;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mScrolling && !mTouching && mItemHeight > 0) {
            mSilentScroll = true;
            mScrollView.scrollTo(0, mCurrentItem * mItemHeight);
            mSilentScroll = false;
        }
    }

    private void onWheelScrolled(int scrollY) {
        if (mSilentScroll || mItemHeight <= 0) {
            return;
        }
        mCurrentItem = clamp(Math.round((float) scrollY / mItemHeight));
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
        removeCallbacks(mSettle);
        postDelayed(mSettle, SETTLE_DELAY_MS);
    }

    /** Runs once the scroll has been still a moment: snaps to the nearest item, or ends the scroll there. */
    private void settle() {
        if (mTouching || !mScrolling || (mAnimator != null && mAnimator.isRunning())) {
            return;
        }
        int target = mCurrentItem * mItemHeight;
        if (mScrollView.getScrollY() != target) {
            // the scroll view's own scroller turns to the nearest item, in place of what is left of a fling
            mScrollView.smoothScrollTo(0, target);
            return;
        }
        mScrolling = false;
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    /** The platform ScrollView, reporting its scrolling and touches to the wheel. */
    private class WheelScrollView extends ScrollView {

        WheelScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            onWheelScrolled(t);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mTouching = true;
                stopAnimation();
                // the wheel takes the vertical gesture, also inside a scrolling page
                ViewParent parent = AbstractWheel.this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            boolean handled = super.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouching = false;
                AbstractWheel.this.removeCallbacks(mSettle);
                AbstractWheel.this.postDelayed(mSettle, SETTLE_DELAY_MS);
            }
            return handled;
        }
    }
}
