/*
 * Stand-in for material-calendarview's CalendarDay (com.prolificinteractive.materialcalendarview, 1.4.x API): one
 * day (year, month, day of month), as a Date or Calendar at local midnight. Written from this app's calls only.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.Calendar;
import java.util.Date;

public final class CalendarDay {

    private final int mYear;
    /** Month as in Calendar.MONTH (January is 0). */
    private final int mMonth;
    private final int mDay;

    CalendarDay(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    /** The day of the date in the default time zone, or null for a null date. */
    public static CalendarDay from(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return from(calendar);
    }

    static CalendarDay from(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    static CalendarDay today() {
        return from(Calendar.getInstance());
    }

    int getYear() {
        return mYear;
    }

    int getMonth() {
        return mMonth;
    }

    int getDay() {
        return mDay;
    }

    /** A new Calendar at local midnight of this day. */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth, mDay);
        return calendar;
    }

    /** A new Date at local midnight of this day. */
    public Date getDate() {
        return getCalendar().getTime();
    }

    /** True when the day is not before min and not after max; a null bound is open. */
    public boolean isInRange(CalendarDay min, CalendarDay max) {
        return (min == null || !min.isAfter(this)) && (max == null || !max.isBefore(this));
    }

    boolean isBefore(CalendarDay other) {
        return compareTo(other) < 0;
    }

    boolean isAfter(CalendarDay other) {
        return compareTo(other) > 0;
    }

    private int compareTo(CalendarDay other) {
        if (mYear != other.mYear) {
            return mYear < other.mYear ? -1 : 1;
        }
        if (mMonth != other.mMonth) {
            return mMonth < other.mMonth ? -1 : 1;
        }
        return mDay == other.mDay ? 0 : (mDay < other.mDay ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return mYear == other.mYear && mMonth == other.mMonth && mDay == other.mDay;
    }

    @Override
    public int hashCode() {
        return mYear * 10000 + mMonth * 100 + mDay;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + mYear + "-" + (mMonth + 1) + "-" + mDay + "}";
    }
}
