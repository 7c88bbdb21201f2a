/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.mikephil.charting.formatter, v3.0.x API): turns an
 * axis position into its label. Written from this app's calls only.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
