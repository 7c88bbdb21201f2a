/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components, v3.0.x API): a vertical axis on the
 * left or right of a bar or line chart, 10% of the data range of space above and below the data, labels outside
 * or inside the chart area, and an optional line at zero. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private final AxisDependency mAxisDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean mDrawZeroLine = false;

    public YAxis(AxisDependency dependency) {
        mAxisDependency = dependency;
        mSpaceMin = 0.1f;
        mSpaceMax = 0.1f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }
}
