/*
 * Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting.data, v3.0.x API): one bar, either a single
 * value or a stack of values drawn on top of each other (positives up from 0, negatives down from 0).
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] mYVals;
    private float mPositiveSum;
    private float mNegativeSum;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals), null);
        mYVals = vals;
        for (float v : vals) {
            if (v >= 0f) {
                mPositiveSum += v;
            } else {
                mNegativeSum += v;
            }
        }
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        mYVals = null;
        mPositiveSum = Math.max(y, 0f);
        mNegativeSum = Math.min(y, 0f);
    }

    private static float sum(float[] vals) {
        float s = 0f;
        for (float v : vals) {
            s += v;
        }
        return s;
    }

    /** The stacked values, or null for a single-value bar. */
    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    public float getPositiveSum() {
        return mPositiveSum;
    }

    public float getNegativeSum() {
        return mNegativeSum;
    }
}
