/*
 * Arranges the non-GONE children in rows, working through them in child order in both passes.
 * onMeasure measures each child with its margins and decides where rows break. onLayout then
 * places the children using those measured sizes and the same break test, written in running x
 * coordinates. Both passes read margins from the nested LayoutParams, and the generate and check
 * overrides make sure every child has them.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Children are kept apart by a small gap plus their own margins.
 */
public class FlowLayout extends ViewGroup {

    /**
     * The gap in pixels, used both between neighbours in a row and between rows; at density 2 it
     * is 8 px.
     */
    private final int mSpacing;

    public FlowLayout(Context context) {
        super(context);
        mSpacing = GlobalHelper.dipToDevicePixels(SPACING_DP);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = GlobalHelper.dipToDevicePixels(SPACING_DP);
    }

    private static final int SPACING_DP = 4;

    /**
     * The widest child's measured width plus its horizontal margins, 0 without children.
     */
    public int getMaxChildWidth() {
        // Reads measured widths, so the result is only meaningful after a measure pass.
        int max = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            max = Math.max(max, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width gives no limit, so every child stays on a single row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // With 0 used space, each child may be as wide as the whole layout minus the padding
            // and its own margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // The rowWidth > 0 test puts a child wider than the limit alone on its own row, with
            // no empty row before it. With a limit of 300, spacing 8 and a row already 200 wide, a
            // child of 100 gives 308, so it wraps.
            if (rowWidth > 0 && rowWidth + mSpacing + childWidth > maxRowWidth) {
                // start a new row
                usedWidth = Math.max(usedWidth, rowWidth);
                // Row spacing is only added when another row follows; the last row adds its height
                // without it.
                totalHeight += rowHeight + mSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }

            rowWidth += (rowWidth > 0 ? mSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        usedWidth = Math.max(usedWidth, rowWidth);
        totalHeight += rowHeight;

        // resolveSize keeps the content size under AT_MOST up to the limit and replaces it under
        // EXACTLY.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates here are relative to this view, so the right edge is the width minus the
        // right padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // x already contains the spacing after the previous child, so this matches the
            // rowWidth + spacing + childWidth test in onMeasure.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }

            // Margins only shift the child inside its slot; the child keeps exactly its measured
            // size.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

            x += childWidth + mSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types makes the framework convert them through generateLayoutParams, so
        // the casts in measure and layout always succeed.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            // Overload resolution picks the ViewGroup.LayoutParams constructor here, which copies
            // only width and height, so margins are copied explicitly below.
            super(source);
            // keep the margins of a margin-aware source
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) source;
                setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
            }
        }
    }
}
