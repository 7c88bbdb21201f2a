/*
 * Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting.interfaces.datasets, v3.0.x API).
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {

    /** Labels of the stack slots (legend entries of a stacked set), or null. */
    String[] getStackLabels();

    boolean isStacked();
}
