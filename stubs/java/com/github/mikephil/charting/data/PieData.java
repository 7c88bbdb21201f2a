/*
 * Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data, v3.0.x API): the one data set of a pie.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(single(dataSet));
    }

    private static List<PieDataSet> single(PieDataSet dataSet) {
        List<PieDataSet> list = new ArrayList<PieDataSet>();
        list.add(dataSet);
        return list;
    }

    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }

    /** Sum of the slices' absolute values. */
    public float getYValueSum() {
        PieDataSet set = getDataSet();
        float sum = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            sum += Math.abs(set.getEntryForIndex(i).getY());
        }
        return sum;
    }
}
