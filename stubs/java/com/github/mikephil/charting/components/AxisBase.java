/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components, v3.0.x API): an axis's range
 * (taken from the data, with optional space beyond it, unless a minimum or maximum was set), its labels at "nice"
 * steps over the visible part, and their formatter. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    private static final int LABEL_COUNT = 6;

    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 0f;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;
    /** Space below/above the data, as a part of the data range. */
    protected float mSpaceMin = 0f;
    protected float mSpaceMax = 0f;
    private IAxisValueFormatter mValueFormatter;
    private boolean mDrawLimitLinesBehindData = false;
    private float[] mEntries = new float[0];
    private int mDecimals = 0;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisRange() {
        return Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public boolean hasCustomValueFormatter() {
        return mValueFormatter != null;
    }

    /**
     * This replacement takes no limit lines (the code adds none), so the flag has nothing to order.
     */
    public void setDrawLimitLinesBehindData(boolean enabled) {
        mDrawLimitLinesBehindData = enabled;
    }

    /**
     * Sets the range from the data extent, keeping a minimum or maximum that was set. Space is added beyond the
     * data, except below a data minimum of exactly 0; an empty range is widened by 1 on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        float min = mCustomAxisMin ? mAxisMinimum : (dataMin == 0f ? 0f : dataMin - range * mSpaceMin);
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + range * mSpaceMax;
        if (max - min == 0f) {
            if (!mCustomAxisMax) {
                max += 1f;
            }
            if (!mCustomAxisMin) {
                min -= 1f;
            }
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    /** Takes the range of another axis (a right axis showing what the left one shows). */
    public void copyRange(AxisBase other) {
        mAxisMinimum = other.mAxisMinimum;
        mAxisMaximum = other.mAxisMaximum;
    }

    /**
     * Places labels at about LABEL_COUNT steps of 1, 2 or 5 times a power of ten between min and max.
     * With integerSteps the step is at least 1 (labels that stand for indexes).
     */
    public void computeLabels(float min, float max, boolean integerSteps) {
        double range = Math.abs(max - min);
        if (range == 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            mEntries = new float[0];
            return;
        }
        double rawInterval = range / LABEL_COUNT;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rawInterval)));
        double interval;
        double ratio = rawInterval / magnitude;
        if (ratio > 5) {
            interval = 10 * magnitude;
        } else if (ratio > 2) {
            interval = 5 * magnitude;
        } else if (ratio > 1) {
            interval = 2 * magnitude;
        } else {
            interval = magnitude;
        }
        if (integerSteps && interval < 1) {
            interval = 1;
        }
        double first = Math.ceil(Math.min(min, max) / interval) * interval;
        double last = Math.floor(Math.max(min, max) / interval) * interval;
        int n = (int) Math.round((last - first) / interval) + 1;
        if (n < 0) {
            n = 0;
        }
        mEntries = new float[n];
        for (int i = 0; i < n; i++) {
            double v = first + i * interval;
            // avoid printing "-0"
            mEntries[i] = Math.abs(v) < interval / 1e6 ? 0f : (float) v;
        }
        mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
    }

    /** The label positions computed last. */
    public float[] getEntries() {
        return mEntries;
    }

    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        if (mDecimals > 0) {
            pattern.append('.');
            for (int i = 0; i < mDecimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }
}
