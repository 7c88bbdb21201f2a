/*
 * Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting.interfaces.datasets, v3.0.x API).
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    /** Circle radius in dp. */
    float getCircleRadius();

    int getCircleColor();

    int getCircleHoleColor();

    boolean isDrawCirclesEnabled();
}
