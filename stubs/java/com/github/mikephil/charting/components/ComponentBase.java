/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components, v3.0.x API): what the axes,
 * legend and description share: shown or not, text colour and size, offsets. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;
    private float mXOffset = 5f;
    private float mYOffset = 5f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** Size in dp. */
    public float getTextSize() {
        return mTextSize;
    }

    /** Offset in dp. */
    public float getXOffset() {
        return mXOffset;
    }

    /** Offset in dp. */
    public float getYOffset() {
        return mYOffset;
    }
}
