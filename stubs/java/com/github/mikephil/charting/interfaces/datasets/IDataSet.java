/*
 * Stand-in for MPAndroidChart's IDataSet (com.github.mikephil.charting.interfaces.datasets, v3.0.x API): what the
 * charts of this replacement read from a data set to draw it. Written from this app's calls only.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    String getLabel();

    /** The colour for the entry (or stack slot) at index; the colour list repeats when shorter. */
    int getColor(int index);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
