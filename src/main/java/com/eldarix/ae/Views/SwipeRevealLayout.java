package com.eldarix.ae.Views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row whose main view can be dragged sideways to reveal the secondary view (the row's buttons)
 * lying under it at the drag edge. Released past half the buttons' width (or flung) it snaps
 * open, otherwise closed.
 *
 * Child 0 is the secondary view and child 1 the main view. The layout is built in code, so the
 * caller runs setViews() after adding both.
 */
public class SwipeRevealLayout extends ViewGroup {

    public static final int DRAG_EDGE_LEFT = 1;
    public static final int DRAG_EDGE_RIGHT = 2;

    /**
     * Fling speed (dp per second) that opens or closes whatever the position.
     */
    private static final int MIN_FLING_VELOCITY = 300;

    private View mMainView;
    private View mSecondaryView;
    private int mDragEdge = DRAG_EDGE_LEFT;
    /**
     * Horizontal offset of the main view from its closed place; kept across layout passes.
     */
    private int mMainOffset = 0;
    private final ViewDragHelper mDragHelper;

    public SwipeRevealLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, 1.0f, mDragCallback);
    }

    /**
     * Takes the secondary view (child 0) and the main view (child 1) from the children.
     */
    public void setViews() {
        if (getChildCount() >= 2) {
            mSecondaryView = getChildAt(0);
            mMainView = getChildAt(1);
        } else if (getChildCount() == 1) {
            mSecondaryView = null;
            mMainView = getChildAt(0);
        }
        mMainOffset = 0;
    }

    /**
     * DRAG_EDGE_RIGHT (2): the buttons sit at the right edge and the main view is dragged to the
     * left. DRAG_EDGE_LEFT (1): the other way round.
     */
    public void setDragEdge(int dragEdge) {
        mDragEdge = dragEdge;
        mMainOffset = 0;
        requestLayout();
    }

    public View getMainView() {
        return mMainView;
    }

    private int getRevealWidth() {
        return mSecondaryView != null ? mSecondaryView.getWidth() : 0;
    }

    private int getOpenOffset() {
        return mDragEdge == DRAG_EDGE_RIGHT ? -getRevealWidth() : getRevealWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMainView == null) {
            setViews();
        }
        if (mMainView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The main view's margins are ignored: its params object is also the params of this
        // layout in its parent (AERowView passes the row's params on), so they are outer margins.
        measureChild(mMainView, widthMeasureSpec, heightMeasureSpec);

        int width = resolveSize(mMainView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mMainView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

        if (mSecondaryView != null) {
            // The buttons are as high as the main view.
            int secondaryWidthSpec = getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getPaddingLeft() + getPaddingRight(), mSecondaryView.getLayoutParams().width);
            int secondaryHeightSpec = MeasureSpec.makeMeasureSpec(mMainView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            mSecondaryView.measure(secondaryWidthSpec, secondaryHeightSpec);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mMainView == null) {
            return;
        }
        int mainLeft = getPaddingLeft();
        int mainTop = getPaddingTop();

        if (mSecondaryView != null) {
            int secondaryWidth = mSecondaryView.getMeasuredWidth();
            int secondaryLeft = mDragEdge == DRAG_EDGE_RIGHT
                    ? (r - l) - getPaddingRight() - secondaryWidth
                    : getPaddingLeft();
            mSecondaryView.layout(secondaryLeft, mainTop, secondaryLeft + secondaryWidth,
                    mainTop + mSecondaryView.getMeasuredHeight());

            // keep the offset inside the range of the (possibly resized) buttons
            int min = mDragEdge == DRAG_EDGE_RIGHT ? -secondaryWidth : 0;
            int max = mDragEdge == DRAG_EDGE_RIGHT ? 0 : secondaryWidth;
            mMainOffset = Math.max(min, Math.min(max, mMainOffset));
        } else {
            mMainOffset = 0;
        }

        mMainView.layout(mainLeft + mMainOffset, mainTop,
                mainLeft + mMainOffset + mMainView.getMeasuredWidth(), mainTop + mMainView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMainView == null || mSecondaryView == null) {
            return false;
        }
        boolean intercept = mDragHelper.shouldInterceptTouchEvent(ev);
        if (intercept && getParent() != null) {
            // the horizontal drag is ours; the scroll view above must not take it
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMainView == null || mSecondaryView == null) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mMainView && mSecondaryView != null;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getRevealWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int closedLeft = getPaddingLeft();
            if (mDragEdge == DRAG_EDGE_RIGHT) {
                return Math.max(closedLeft - getRevealWidth(), Math.min(closedLeft, left));
            }
            return Math.max(closedLeft, Math.min(closedLeft + getRevealWidth(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mMainOffset = left - getPaddingLeft();
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float minVelocity = MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density;
            // velocity towards the open side is positive
            float openVelocity = mDragEdge == DRAG_EDGE_RIGHT ? -xvel : xvel;
            boolean open;
            if (Math.abs(openVelocity) >= minVelocity) {
                open = openVelocity > 0;
            } else {
                open = Math.abs(mMainOffset) > getRevealWidth() / 2;
            }

            int closedLeft = getPaddingLeft();
            int targetLeft = open ? closedLeft + getOpenOffset() : closedLeft;
            if (mDragHelper.settleCapturedViewAt(targetLeft, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
            }
        }
    };
}
