/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components, v3.0.x API): a row of colour
 * squares with labels under the chart, wrapping onto more rows when needed; the chart draws it.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    /** Size of a colour square in dp. */
    public float getFormSize() {
        return 8f;
    }

    /** Space between a square and its label, in dp. */
    public float getFormToTextSpace() {
        return 5f;
    }

    /** Space between two entries of a row, in dp. */
    public float getXEntrySpace() {
        return 6f;
    }

    /** Space between two rows, in dp. */
    public float getYEntrySpace() {
        return 2f;
    }
}
