/*
 * Swipe-to-refresh layout that stops intercepting a gesture once the finger has moved sideways
 * beyond the system touch slop, leaving horizontal swipes to child views.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeToRefresh extends SwipeRefreshLayout {

    private float mPrevX;
    private int mTouchSlop;

    public SwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starting x of the gesture, compared against by later move events.
                    mPrevX = MotionEvent.obtain(event).getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float eventX = event.getX();
                    float xDiff = Math.abs(eventX - mPrevX);

                    if (xDiff > mTouchSlop) {
                        // Returning false passes the event to the children; smaller movements fall
                        // through to the parent logic.
                        return false;
                    }
            }

            return super.onInterceptTouchEvent(event);
        } else {

            // A disabled layout intercepts nothing.
            return false;
        }

    }
}
