/*
 * Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting.data, v3.0.x API): a labelled list of
 * entries with their colours and value drawing flag; keeps the x/y extent of its entries.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private final List<T> mValues;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<Integer>();
    private boolean mDrawValues = true;

    protected float mXMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mYMax = -Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<T>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        for (T e : mValues) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    public void setColors(List<Integer> colors) {
        mColors = new ArrayList<Integer>(colors);
    }

    public void setColor(int color) {
        mColors = new ArrayList<Integer>();
        mColors.add(color);
    }

    @Override
    public int getColor(int index) {
        // An empty colour list gives black here, while the library takes the index modulo the list
        // size and so fails on an empty list.
        if (mColors.isEmpty()) {
            return Color.BLACK;
        }
        return mColors.get(index % mColors.size());
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }
}
