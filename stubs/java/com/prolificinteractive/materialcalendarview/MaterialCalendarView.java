/*
 * Stand-in for material-calendarview's MaterialCalendarView (com.prolificinteractive.materialcalendarview, 1.4.x
 * API, plus the header/weekday colour setters this code's modified copy had): a month grid built from plain views.
 * A header with previous/next arrows and the month title, a row of weekday names and six weeks of day cells; the
 * user taps a day to select it. Minimum and maximum dates limit selection (and, unless SHOW_OUT_OF_RANGE is set,
 * hide the days outside them) and the arrows; decorators give matching days spans and backgrounds.
 * Written from this app's calls only.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Months change here only through the header arrows, at once; the library's calendar also pages
 * between months by swiping, with a sliding animation.
 */
public class MaterialCalendarView extends LinearLayout {

    /** Shows the days outside the minimum/maximum dates (they stay unselectable). */
    public static final int SHOW_OUT_OF_RANGE = 2;

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;
    private static final float CELL_MIN_HEIGHT_DP = 40f;

    private final LinearLayout mHeader;
    private final TextView mPrevious;
    private final TextView mTitle;
    private final TextView mNext;
    private final LinearLayout mWeekdayRow;
    private final TextView[] mWeekdayLabels = new TextView[DAYS_IN_WEEK];
    private final TextView[] mCells = new TextView[WEEKS * DAYS_IN_WEEK];

    /** The first day of the month shown. */
    private CalendarDay mCurrentMonth;
    private CalendarDay mSelected;
    private CalendarDay mMinDate;
    private CalendarDay mMaxDate;
    private int mShowOtherDates = 0;
    private int mSelectionColor = Color.GRAY;
    private final List<DayViewDecorator> mDecorators = new ArrayList<DayViewDecorator>();
    private OnDateSelectedListener mListener;

    public MaterialCalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER_VERTICAL);
        mPrevious = arrow(context, "\u2039");
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTextColor(Color.BLACK);
        mNext = arrow(context, "\u203A");
        mHeader.addView(mPrevious, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.addView(mTitle, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mHeader.addView(mNext, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWeekdayRow = new LinearLayout(context);
        mWeekdayRow.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        int padding = dp(4);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, padding, 0, padding);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(Color.GRAY);
            label.setText(names[(firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1]);
            mWeekdayLabels[i] = label;
            mWeekdayRow.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(mWeekdayRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight(dp(CELL_MIN_HEIGHT_DP));
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mCells[week * DAYS_IN_WEEK + d] = cell;
                row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            grid.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGoBack()) {
                    showMonth(addMonths(mCurrentMonth, -1));
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canGoForward()) {
                    showMonth(addMonths(mCurrentMonth, 1));
                }
            }
        });

        CalendarDay today = CalendarDay.today();
        mCurrentMonth = new CalendarDay(today.getYear(), today.getMonth(), 1);
        refresh();
    }

    private TextView arrow(Context context, String text) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        arrow.setTextColor(Color.BLACK);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(dp(16), dp(4), dp(16), dp(4));
        return arrow;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static CalendarDay addMonths(CalendarDay month, int months) {
        Calendar c = month.getCalendar();
        c.add(Calendar.MONTH, months);
        return new CalendarDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
    }

    private static int monthIndex(CalendarDay day) {
        return day.getYear() * 12 + day.getMonth();
    }

    private void showMonth(CalendarDay anyDayOfMonth) {
        mCurrentMonth = new CalendarDay(anyDayOfMonth.getYear(), anyDayOfMonth.getMonth(), 1);
        refresh();
    }

    // ---- state: minimum and maximum dates

    /** The committed minimum and maximum dates. */
    public class State {
        private final CalendarDay mStateMin;
        private final CalendarDay mStateMax;

        State(CalendarDay min, CalendarDay max) {
            mStateMin = min;
            mStateMax = max;
        }

        public StateBuilder edit() {
            return new StateBuilder(mStateMin, mStateMax);
        }
    }

    /** Changes to the state, applied to the calendar by commit. */
    public class StateBuilder {
        private CalendarDay mBuilderMin;
        private CalendarDay mBuilderMax;

        StateBuilder(CalendarDay min, CalendarDay max) {
            mBuilderMin = min;
            mBuilderMax = max;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            mBuilderMin = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            mBuilderMax = day;
            return this;
        }

        public void commit() {
            mMinDate = mBuilderMin;
            mMaxDate = mBuilderMax;
            // keep the month shown inside the range
            if (mMinDate != null && monthIndex(mCurrentMonth) < monthIndex(mMinDate)) {
                mCurrentMonth = new CalendarDay(mMinDate.getYear(), mMinDate.getMonth(), 1);
            } else if (mMaxDate != null && monthIndex(mCurrentMonth) > monthIndex(mMaxDate)) {
                mCurrentMonth = new CalendarDay(mMaxDate.getYear(), mMaxDate.getMonth(), 1);
            }
            refresh();
        }
    }

    public State state() {
        return new State(mMinDate, mMaxDate);
    }

    public CalendarDay getMinimumDate() {
        return mMinDate;
    }

    public CalendarDay getMaximumDate() {
        return mMaxDate;
    }

    /**
     * Only the SHOW_OUT_OF_RANGE bit is read here, and days of the previous and next months always
     * stay blank, whatever the flags; the library shows them when SHOW_OTHER_MONTHS is set.
     */
    public void setShowOtherDates(int showOtherDates) {
        mShowOtherDates = showOtherDates;
        refresh();
    }

    // ---- dates

    /** The first day of the month shown. */
    public CalendarDay getCurrentDate() {
        return mCurrentMonth;
    }

    /** Shows the month of the date; null is ignored. */
    public void setCurrentDate(Date date) {
        CalendarDay day = CalendarDay.from(date);
        if (day != null) {
            showMonth(day);
        }
    }

    public CalendarDay getSelectedDate() {
        return mSelected;
    }

    /** Selects the day of the date, or clears the selection for null; the listener is not told. */
    public void setSelectedDate(Date date) {
        mSelected = CalendarDay.from(date);
        refresh();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        mTitle.setOnClickListener(listener);
    }

    public void addDecorator(DayViewDecorator decorator) {
        if (decorator != null) {
            mDecorators.add(decorator);
            refresh();
        }
    }

    // ---- colours

    public void setSelectionColor(int color) {
        mSelectionColor = color;
        refresh();
    }

    public void setArrowColor(int color) {
        mPrevious.setTextColor(color);
        mNext.setTextColor(color);
    }

    public void setHeaderBackground(int color) {
        mHeader.setBackgroundColor(color);
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void setWeekdayBackgroundColor(int color) {
        mWeekdayRow.setBackgroundColor(color);
    }

    public void setWeekdayTextColor(int color) {
        for (TextView label : mWeekdayLabels) {
            label.setTextColor(color);
        }
    }

    // ---- the grid

    private boolean canGoBack() {
        return mMinDate == null || monthIndex(mMinDate) < monthIndex(mCurrentMonth);
    }

    private boolean canGoForward() {
        return mMaxDate == null || monthIndex(mMaxDate) > monthIndex(mCurrentMonth);
    }

    /** Fills the header and the day cells for the month shown, the selection, range and decorators. */
    private void refresh() {
        mTitle.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(mCurrentMonth.getDate()));
        boolean canGoBack = canGoBack();
        boolean canGoForward = canGoForward();
        mPrevious.setEnabled(canGoBack);
        mPrevious.setAlpha(canGoBack ? 1f : 0.3f);
        mNext.setEnabled(canGoForward);
        mNext.setAlpha(canGoForward ? 1f : 0.3f);

        Calendar cursor = mCurrentMonth.getCalendar();
        int lead = (cursor.get(Calendar.DAY_OF_WEEK) - cursor.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        cursor.add(Calendar.DAY_OF_MONTH, -lead);
        for (TextView cell : mCells) {
            bindCell(cell, CalendarDay.from(cursor));
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void bindCell(TextView cell, final CalendarDay day) {
        boolean inMonth = day.getMonth() == mCurrentMonth.getMonth() && day.getYear() == mCurrentMonth.getYear();
        final boolean inRange = day.isInRange(mMinDate, mMaxDate);
        boolean shown = inMonth && (inRange || (mShowOtherDates & SHOW_OUT_OF_RANGE) != 0);
        if (!shown) {
            cell.setText("");
            cell.setBackground(null);
            cell.setOnClickListener(null);
            cell.setClickable(false);
            return;
        }

        DayViewFacade facade = new DayViewFacade();
        for (DayViewDecorator decorator : new ArrayList<DayViewDecorator>(mDecorators)) {
            if (decorator.shouldDecorate(day)) {
                decorator.decorate(facade);
            }
        }
        SpannableString text = new SpannableString(String.valueOf(day.getDay()));
        for (Object span : facade.getSpans()) {
            text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        boolean selected = day.equals(mSelected);
        cell.setText(text);
        cell.setTextColor(selected ? Color.WHITE : Color.BLACK);

        // A selected day shows only the selection circle here, because it replaces the decorator's
        // background; the library draws a decorator's background and the selection mark together.
        if (selected) {
            cell.setBackground(new SelectionCircle(mSelectionColor));
        } else {
            cell.setBackground(copyOf(facade.getBackgroundDrawable()));
        }

        if (inRange) {
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayTapped(day);
                }
            });
        } else {
            cell.setOnClickListener(null);
            cell.setClickable(false);
        }
    }

    /** The selection mark: a filled circle as large as the cell's shorter side, centred. */
    private static class SelectionCircle extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SelectionCircle(int color) {
            mPaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** A copy for one cell, since a drawable keeps one set of bounds. */
    private Drawable copyOf(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable(getResources()).mutate() : drawable;
    }

    private void onDayTapped(CalendarDay day) {
        mSelected = day;
        refresh();
        if (mListener != null) {
            mListener.onDateSelected(this, day, true);
        }
    }
}
