/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components, v3.0.x API): the horizontal axis,
 * labelled above the chart as the library does by default. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
