/*
 * A frame layout that stands in for a view in the layout. It takes over the wrapped view's layout
 * params and gives the view match_parent params. On measure, the wrapper's width and height params
 * are copied onto the wrapped view. The view is then measured to fill the wrapper's spec minus
 * padding, and the wrapper sizes itself from it. Any later children are measured with the raw
 * spec, and every child is laid out over the same padded area.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameWrapper extends FrameLayout {

    public FrameWrapper(Context context, View mainView) {
        super(context);

        // Read before addView, because adding can replace params of another type with a converted
        // copy.
        ViewGroup.LayoutParams lp = mainView.getLayoutParams();

        addView(mainView);

        if (lp != null) {
            setLayoutParams(lp);
        }

        // Makes the wrapped view fill the wrapper; onMeasure later overwrites its width and height
        // from the wrapper's params.
        mainView.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public FrameWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expects the wrapped view at index 0.
        View wrappedView = getChildAt(0);
        if (wrappedView.getLayoutParams() != null && getLayoutParams() != null) {
            // copy layout params from parent to child
            wrappedView.getLayoutParams().height = getLayoutParams().height;
            wrappedView.getLayoutParams().width = getLayoutParams().width;
        }

        // MATCH_PARENT asks for the spec's size minus padding. For example, an EXACTLY 300 spec
        // with 10 + 10 padding gives EXACTLY 280, and AT_MOST 300 gives AT_MOST 280.
        int childWidth = getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight(),
                LayoutParams.MATCH_PARENT);
        int childHeight = getChildMeasureSpec(heightMeasureSpec,
                getPaddingBottom() + getPaddingTop(),
                LayoutParams.MATCH_PARENT);
        wrappedView.measure(childWidth, childHeight);
        // The wrapper's size is the child's size plus padding, for example 280 + 20 = 300.
        setMeasuredDimension(
                wrappedView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                wrappedView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());

         // Extra children use the full spec without padding, and their sizes do not affect the
         // wrapper's size.
         for (int i = 1; i < getChildCount(); i++) {
             View childView = getChildAt(i);
             childView.measure(widthMeasureSpec, heightMeasureSpec);
         }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int childRight = (right - left) - getPaddingRight();
        int childBottom = (bottom - top) - getPaddingBottom();

        // Every child gets the same padded rectangle, so extra children overlay the wrapped view.
        for (int i = 0; i < getChildCount(); i++) {
            View wrappedView = getChildAt(i);
            wrappedView.layout(childLeft, childTop, childRight, childBottom);
        }
    }
}
