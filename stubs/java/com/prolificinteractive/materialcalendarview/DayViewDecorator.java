/*
 * Stand-in for material-calendarview's DayViewDecorator (com.prolificinteractive.materialcalendarview, 1.4.x API):
 * picks days and styles them through a DayViewFacade. Written from this app's calls only.
 */
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
