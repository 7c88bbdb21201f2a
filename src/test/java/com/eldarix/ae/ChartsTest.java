package com.eldarix.ae;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The charts of the Components branch ("Charts"): a line chart whose points show a marker when tapped, stacked bars,
 * and a pie.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends ComponentsAppTest {

    private static final int MARKER = Color.parseColor("#ffeb3b");

    /**
     * The pixels of the colour in the vertical band [from, to) (fractions of the width) of the view as drawn, above
     * the legend at its bottom.
     */
    private static int pixels(View v, int color, float from, float to) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = (int) (from * v.getWidth()); x < (int) (to * v.getWidth()); x++) {
            for (int y = 0; y < v.getHeight() * 0.85f; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void tappingAPointOfTheLineChartShowsItsMarker() {
        openComponent("Charts");
        LineChart steps = shown(LineChart.class).get(0);
        assertEquals(0, pixels(steps, MARKER, 0, 1));

        // the point nearest to the middle is Wednesday's 12
        phone.tap(steps);
        assertTrue(pixels(steps, MARKER, 0.3f, 0.7f) > 0);
        assertEquals(Collections.singletonList("Wed: 12 thousand"),
                textsIn((View) ReflectionHelpers.getField(steps, "mMarker")));
    }

    @Test
    public void theStackedBarsGiveEachSetItsPartAndThePieEachSlice() {
        openComponent("Charts");
        phone.need("Spending");
        BarChart spending = shown(BarChart.class).get(0);
        int rent = Color.parseColor("#5e35b1");
        int food = Color.parseColor("#fb8c00");
        int travel = Color.parseColor("#00acc1");
        // January, February, March from left to right; there was no travel in January
        float[][] months = {{0.1f, 0.35f}, {0.4f, 0.6f}, {0.65f, 0.9f}};
        for (float[] m : months) {
            assertTrue(pixels(spending, rent, m[0], m[1]) > 0 && pixels(spending, food, m[0], m[1]) > 0);
        }
        assertEquals(0, pixels(spending, travel, months[0][0], months[0][1]));
        assertTrue(pixels(spending, travel, months[1][0], months[1][1]) > 0);
        assertTrue(pixels(spending, travel, months[2][0], months[2][1]) > 0);

        phone.need("A day");
        PieChart day = shown(PieChart.class).get(0);
        for (String slice : new String[] {"#3949ab", "#e53935", "#43a047"}) {
            assertTrue(slice, pixels(day, Color.parseColor(slice), 0, 1) > 0);
        }
    }
}
