/*
 * Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting.utils, v3.0.x API): the chart's
 * content rectangle (the view minus the room for labels and legend) and the zoom/pan state of a bar or line chart.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private static final float MAX_SCALE = 20f;

    private final RectF mContentRect = new RectF();
    private float mChartWidth;
    private float mChartHeight;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    /** Horizontal shift in px, from -(scaleX - 1) * width to 0. */
    private float mTransX = 0f;
    /** Vertical shift in px, from 0 to (scaleY - 1) * height. */
    private float mTransY = 0f;

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom,
                                 float chartWidth, float chartHeight) {
        mChartWidth = chartWidth;
        mChartHeight = chartHeight;
        mContentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
        clampTranslation();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    public boolean isZoomed() {
        return mScaleX > 1f || mScaleY > 1f;
    }

    /** Zooms by the factors (never below the whole chart) keeping the point under (focusX, focusY) in place. */
    public void zoom(float factorX, float factorY, float focusX, float focusY) {
        float newScaleX = Math.max(1f, Math.min(MAX_SCALE, mScaleX * factorX));
        float newScaleY = Math.max(1f, Math.min(MAX_SCALE, mScaleY * factorY));
        float u = (focusX - mContentRect.left - mTransX) / mScaleX;
        mTransX = focusX - mContentRect.left - u * newScaleX;
        float v = (mContentRect.bottom + mTransY - focusY) / mScaleY;
        mTransY = focusY - mContentRect.bottom + v * newScaleY;
        mScaleX = newScaleX;
        mScaleY = newScaleY;
        clampTranslation();
    }

    public void translate(float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        clampTranslation();
    }

    private void clampTranslation() {
        float minTransX = -(mScaleX - 1f) * mContentRect.width();
        mTransX = Math.max(minTransX, Math.min(0f, mTransX));
        float maxTransY = (mScaleY - 1f) * mContentRect.height();
        mTransY = Math.max(0f, Math.min(maxTransY, mTransY));
    }
}
