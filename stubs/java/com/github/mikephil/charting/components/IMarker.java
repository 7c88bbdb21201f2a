/*
 * Stand-in for MPAndroidChart's IMarker (com.github.mikephil.charting.components, v3.0.x API): what a chart shows
 * at the entry a tap selected. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface IMarker {

    /** Called before each draw with the selected entry. */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the entry shown at (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
