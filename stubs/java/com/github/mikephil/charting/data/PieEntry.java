/*
 * Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting.data, v3.0.x API): one slice, its value and
 * its label. Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String mLabel;

    public PieEntry(float value, String label, Object data) {
        super(0f, value, data);
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
