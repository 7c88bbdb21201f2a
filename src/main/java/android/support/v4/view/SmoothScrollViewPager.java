/*
 * A ViewPager whose touch input is gated by two flags plus the public blockUI field, and whose
 * animated page scrolls always run at the same speed. It sits in the support package because
 * smoothScrollTo is package-private in ViewPager and can only be overridden from the same package.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SmoothScrollViewPager extends ViewPager {

    private boolean mUserInteractionEnabled = true;
    /**
     * Starts false, so a new pager ignores swipes until setSwipeIsEnabled(true) is called.
     */
    private boolean mSwipeIsEnabled = false; // boolean to save if user can scroll or not


    public SmoothScrollViewPager(final Context context) {
        super(context);
    }

    public SmoothScrollViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The caller's velocity is dropped, so flings and programmatic page changes animate alike.
     */
    @Override
    void smoothScrollTo(int x, int y, int velocity) {
        // Always scroll with a fixed velocity
        super.smoothScrollTo(x, y, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockUI) return true;
        return mUserInteractionEnabled && mSwipeIsEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true here intercepts every gesture, so neither the pager nor its child pages
        // react while blockUI is set.
        if (blockUI) return true;
        if (mUserInteractionEnabled && mSwipeIsEnabled) {
            // An IllegalArgumentException from ViewPager is only logged and the gesture is treated
            // as not intercepted.
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }


    public void setSwipeIsEnabled(boolean swipe) {
        mSwipeIsEnabled = swipe;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        mUserInteractionEnabled = enabled;
    }

    public boolean blockUI = false;

}
