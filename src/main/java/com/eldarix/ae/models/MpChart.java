/*
 * Describes one chart data series: a name, a colour string and a list of points. Each point is a
 * map of string keys to string values. The no_values and no_circles settings stay raw public
 * strings.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;

import java.util.HashMap;
import java.util.List;


public class MpChart {

    private String name;
    private String color;
    private List<HashMap<String, String>> points;

    public String no_values;
    public String no_circles;

    public MpChart() {
    }

    public String getName() {
        // Goes through GlobalHelper.getStringOrEmpty instead of returning the raw field.
        return GlobalHelper.getStringOrEmpty(name);
    }

    public List<HashMap<String, String>> getPoints() {
        return points;
    }

    public Integer getColor() {
        // The colour string is parsed again by ColorManager on every call, and the result is a
        // boxed Integer rather than an int.
        return ColorManager.parseColorOrNull(color);
    }
}
