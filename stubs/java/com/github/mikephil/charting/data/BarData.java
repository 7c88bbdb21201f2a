/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data, v3.0.x API): bar data sets; each bar is
 * 0.85 x-units wide, centred on its x. Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    private final float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
