/*
 * Stand-in for material-calendarview's DayViewFacade (com.prolificinteractive.materialcalendarview, 1.4.x API):
 * collects what the decorators give one day cell: spans over its text and a background (the last one set wins).
 * Written from this app's calls only.
 */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {

    private final List<Object> mSpans = new ArrayList<Object>();
    private Drawable mBackground;

    DayViewFacade() {
    }

    /** A span (e.g. a ForegroundColorSpan) over the day's number. */
    public void addSpan(Object span) {
        if (span != null) {
            mSpans.add(span);
        }
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mBackground = drawable;
    }

    List<Object> getSpans() {
        return mSpans;
    }

    Drawable getBackgroundDrawable() {
        return mBackground;
    }
}
