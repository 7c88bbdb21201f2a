/*
 * Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data, v3.0.x API): a line through the
 * entries with circles on the points. Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private float mCircleRadius = 8f;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private int mCircleHoleColor = Color.WHITE;
    private boolean mDrawCircles = true;
    /** Kept for a filled area under the line; this replacement, like the library by default, draws no fill. */
    private int mFillColor = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** Radius in dp. */
    public void setCircleRadius(float radius) {
        if (radius >= 1f) {
            mCircleRadius = radius;
        }
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColorHole(int color) {
        mCircleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }
}
