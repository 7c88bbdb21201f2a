/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data, v3.0.x API): one point of a data set,
 * an x and a y value plus any object the caller wants to carry along. Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float mX;
    private final float mY;
    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Object getData() {
        return mData;
    }
}
