package com.eldarix.ae.helpers;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Swipe pages and swipe stacks sit inside a pull-to-refresh layout: a sideways drag must reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeToRefreshTest {

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void sidewaysDragPastTheSlopIsLeftToTheChildren() {
        SwipeToRefresh layout = new SwipeToRefresh(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        layout.addView(new FrameLayout(RuntimeEnvironment.getApplication()));
        int slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();

        // a pull down still starts the refresh
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10 + slop + 40)));
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, 10, 10 + slop + 40));

        // the same pull with a sideways part past the slop goes to the children
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 10 + slop + 20, 10 + slop + 40)));

        layout.setEnabled(false);
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
    }
}
