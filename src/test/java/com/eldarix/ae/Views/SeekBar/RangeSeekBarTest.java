/*
 * Builds one slider from a JSON item and records each value-change callback as "variable=value".
 * The tests then drive it two ways: through setVariableData and getVariableData, and through touch
 * events on a measured and laid-out view. The SwipeRefreshLayout handed to the slider shows
 * whether a drag turns pull-to-refresh off and back on.
 */
package com.eldarix.ae.Views.SeekBar;

import android.app.Application;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ArticleViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two-thumb slider: its values stay on the step grid within min and max, the gap between them
 * within min_range and max_range, and each changed value goes to its own variable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeSeekBarTest {

    /**
     * Single quotes keep the JSON literal readable, and replace turns them into double quotes
     * before Gson parses it. The item sets a range of 0 to 100, a step of 10, a gap of 20 to 50,
     * and starting values of 30 and 60 for "lo" and "hi".
     */
    private final ArticleViewItem mItem = JsonParseHelper.getGson().fromJson(("{'type':'slider','variable':'lo',"
            + "'variable2':'hi','min_value':'0','max_value':'100','step':'10','min_range':'20','max_range':'50',"
            + "'value':'30','value2':'60'}").replace('\'', '"'), ArticleViewItem.class);
    /**
     * Holds the callbacks in call order; set clears it so that each assertion sees only one call's
     * changes.
     */
    private final List<String> mChanges = new ArrayList<>();
    private final SwipeRefreshLayout mRefresh = new SwipeRefreshLayout(RuntimeEnvironment.getApplication());
    /**
     * Field initializers run in textual order, so mItem, mChanges and mRefresh exist before they
     * are passed here; declaring mBar above them would pass nulls.
     */
    private final View mBar = RangeSeekBar.newInstance(RuntimeEnvironment.getApplication(), mItem,
            new AEOnViewValueChangedListener() {
                @Override
                public void onViewValueChanged(View view, ArticleViewItem item, String action, String content) {
                    mChanges.add(action + "=" + content);
                }
            }, mRefresh);

    /**
     * A null entry leaves that value as it is: set("33", null) keeps the high value at 60.
     */
    private String[] set(String low, String high) {
        mChanges.clear();
        ((RangeSeekBar) mBar).setVariableData(new String[]{low, high}, mItem);
        return ((RangeSeekBar) mBar).getVariableData(mItem);
    }

    @Test
    public void valuesSnapToTheStepWithinLimitsAndKeepTheirGap() {
        assertArrayEquals(new String[]{"30", "60"}, ((RangeSeekBar) mBar).getVariableData(mItem));

        // 33 snaps to 30, which is the current low value, so no change is reported.
        assertArrayEquals(new String[]{"30", "60"}, set("33", null));
        assertEquals(0, mChanges.size());
        // 36 snaps to 40, and 60 minus 40 is 20, still within the gap, so only "lo" changes.
        assertArrayEquals(new String[]{"40", "60"}, set("36", null));
        assertEquals(Arrays.asList("lo=40"), mChanges);

        // -5 clamps to 0 and 500 clamps to 100; the gap of 100 exceeds max_range 50, so the high
        // value is pulled down to 50. Low is reported before high.
        assertArrayEquals("clamped, then at most 50 apart", new String[]{"0", "50"}, set("-5", "500"));
        assertEquals(Arrays.asList("lo=0", "hi=50"), mChanges);
        // 75 snaps to 70 or 80, either way under 20 from 70, so the high value is pushed up to 90.
        assertArrayEquals("at least 20 apart", new String[]{"70", "90"}, set("70", "75"));
        // The high value cannot pass 100, so the low value is pulled down to keep the gap of 20.
        assertArrayEquals("at the top the low value gives way", new String[]{"80", "100"}, set("95", "100"));
    }

    @Test
    public void draggingAThumbStopsAtTheGapAndPausesPullToRefresh() {
        // An exact measure and a layout give the view its 1000 px width; without them the thumbs
        // have no positions to hit.
        mBar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        mBar.layout(0, 0, 1000, 200);
        long t = SystemClock.uptimeMillis();
        // the thumbs sit on a track between the thumb radii: value 30 is near x 300
        mBar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 150, 0));
        // Touching a thumb disables the refresh layout, so the drag is not taken as a pull.
        assertFalse(mRefresh.isEnabled());
        // The move aims at about 95, but the low thumb may come no closer than 20 to the high
        // value of 60, so it stops at 40.
        mBar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 950, 150, 0));
        mBar.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 950, 150, 0));

        assertArrayEquals(new String[]{"40", "60"}, ((RangeSeekBar) mBar).getVariableData(mItem));
        assertEquals(Arrays.asList("lo=40"), mChanges);
        // The up event enables pull-to-refresh again.
        assertTrue(mRefresh.isEnabled());
    }
}
