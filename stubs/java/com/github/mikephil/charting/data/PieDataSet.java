/*
 * Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data, v3.0.x API): the slices of a pie.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }
}
