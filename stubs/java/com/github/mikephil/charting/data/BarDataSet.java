/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data, v3.0.x API): bars, single or
 * stacked; a stacked set takes its y extent from the stacks' negative and positive sums and colours its stack slots
 * by slot index. Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private String[] mStackLabels;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    @Override
    protected void calcMinMax(BarEntry e) {
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        if (e.isStacked()) {
            mYMin = Math.min(mYMin, e.getNegativeSum());
            mYMax = Math.max(mYMax, e.getPositiveSum());
        } else {
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    @Override
    public String[] getStackLabels() {
        return mStackLabels;
    }

    @Override
    public boolean isStacked() {
        for (int i = 0; i < getEntryCount(); i++) {
            if (getEntryForIndex(i).isStacked()) {
                return true;
            }
        }
        return false;
    }
}
