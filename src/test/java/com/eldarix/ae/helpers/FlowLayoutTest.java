package com.eldarix.ae.helpers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drag-words cells: rows that wrap, and the layout params FragmentDragWords casts to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FlowLayoutTest {

    @Test
    public void cellsWrapIntoRowsKeepingAGap() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            TextView cell = new TextView(RuntimeEnvironment.getApplication());
            // added as FragmentDragWords adds its cells
            cell.setLayoutParams(new LinearLayout.LayoutParams(40, 20));
            layout.addView(cell);
            assertTrue(cell.getLayoutParams() instanceof FlowLayout.LayoutParams);
        }
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());

        // 4 points apart: 8 pixels on xhdpi; two cells fit in 100 pixels, the third wraps
        assertEquals(48, layout.getMeasuredHeight());
        assertEquals(48, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(28, layout.getChildAt(2).getTop());
        assertEquals(40, layout.getMaxChildWidth());
    }
}
