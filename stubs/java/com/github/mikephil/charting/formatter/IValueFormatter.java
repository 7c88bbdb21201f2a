/*
 * Stand-in for MPAndroidChart's IValueFormatter (com.github.mikephil.charting.formatter, v3.0.x API): turns an
 * entry's value into the text drawn beside it. Written from this app's calls only.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
