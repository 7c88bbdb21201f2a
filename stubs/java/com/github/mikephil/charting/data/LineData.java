/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data, v3.0.x API): line data sets.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {

    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}
