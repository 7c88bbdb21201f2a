package com.eldarix.ae.models;

import android.text.TextUtils;

import com.eldarix.ae.helpers.GlobalHelper;

import java.io.Serializable;

/**
 * Where a child is placed inside its parent. JSON keys read (the "layout" object of an item or a
 * menu item): left, right, top, bottom, center, middle, width, height. Each is a size in points,
 * or "tap" for the point the user tapped (div containers only). right and bottom count from the
 * parent's right and bottom edges; center and middle are offsets from the parent's midpoint.
 */
public class DivLayout implements Serializable {

    public String left;
    public String right;
    public String top;
    public String bottom;
    public String center;
    public String middle;
    public String width;
    public String height;

    public DivLayout() {
    }

    /**
     * The value in pixels, or -1 when it is not set or is "tap" (which has no fixed size).
     */
    private static int toPixelsOrUnset(String value) {
        if (TextUtils.isEmpty(value) || "tap".equals(value)) {
            return -1;
        }
        return GlobalHelper.toPixels(value);
    }

    public int getLeft() {
        return toPixelsOrUnset(left);
    }

    public int getRight() {
        return toPixelsOrUnset(right);
    }

    public int getTop() {
        return toPixelsOrUnset(top);
    }

    public int getBottom() {
        return toPixelsOrUnset(bottom);
    }

    public int getCenter() {
        return toPixelsOrUnset(center);
    }

    public int getMiddle() {
        return toPixelsOrUnset(middle);
    }

    public int getWidth() {
        return toPixelsOrUnset(width);
    }

    public int getHeight() {
        return toPixelsOrUnset(height);
    }
}
