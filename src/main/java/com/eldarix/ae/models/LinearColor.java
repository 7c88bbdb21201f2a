package com.eldarix.ae.models;

import java.util.Arrays;

/**
 * A linear gradient parsed from a style's background-linear-color ("90deg,ff0000 0%,0000ff 100%").
 * Degrees 0 (not given) draws bottom to top like any angle other than 90, 180 and 270. Locations
 * stay null unless every colour has one, which spreads the colours evenly.
 */
public class LinearColor {

    private int mDegrees = 0;
    private int[] mColors;
    private float[] mLocations;

    public LinearColor() {
    }

    public int getDegrees() {
        return mDegrees;
    }

    public void setDegrees(int degrees) {
        mDegrees = degrees;
    }

    public int[] getColors() {
        return mColors;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public float[] getLocations() {
        return mLocations;
    }

    public void setLocations(float[] locations) {
        mLocations = locations;
    }

    @Override
    public String toString() {
        StringBuilder colors = new StringBuilder("[");
        if (mColors != null) {
            for (int i = 0; i < mColors.length; i++) {
                if (i > 0) {
                    colors.append(", ");
                }
                colors.append(String.format("#%08x", mColors[i]));
            }
        }
        colors.append("]");

        return "LinearColor{degrees=" + mDegrees + ", colors=" + colors
                + ", locations=" + Arrays.toString(mLocations) + "}";
    }
}
