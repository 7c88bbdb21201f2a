/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components, v3.0.x API). This code only
 * turns the description off and gives it no text, so the charts of this replacement have no description to draw.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
