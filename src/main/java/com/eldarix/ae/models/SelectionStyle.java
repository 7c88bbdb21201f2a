/*
 * Holds a text selection style parsed from JSON under the CSS-like keys background-color and
 * color. Each getter converts its colour string through ColorManager.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.ColorManager;
import com.google.gson.annotations.SerializedName;

public class SelectionStyle {

    @SerializedName("background-color")
    private String background_color;

    @SerializedName("color")
    private String color;

    /**
     * Parses on every call and returns a boxed Integer instead of an int.
     */
    public Integer getBackgroundColor() {
        return ColorManager.parseColorOrNull(background_color);
    }

    public Integer getTextColor() {
        return ColorManager.parseColorOrNull(color);
    }

}
