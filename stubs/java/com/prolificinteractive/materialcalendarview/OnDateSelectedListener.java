/*
 * Stand-in for material-calendarview's OnDateSelectedListener (com.prolificinteractive.materialcalendarview, 1.4.x
 * API): told when the user taps a day. Written from this app's calls only.
 */
package com.prolificinteractive.materialcalendarview;

import android.support.annotation.NonNull;

public interface OnDateSelectedListener {

    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
