/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight, v3.0.x API): the entry a tap
 * selected, by data set and entry index, with its x and y. Written from this app's calls only.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mEntryIndex;

    public Highlight(float x, float y, int dataSetIndex, int entryIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
        mEntryIndex = entryIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public int getEntryIndex() {
        return mEntryIndex;
    }

    public boolean equalTo(Highlight other) {
        return other != null && other.mDataSetIndex == mDataSetIndex && other.mEntryIndex == mEntryIndex;
    }
}
