/*
 * A calendar widget that shows one date variable of an article item, takes its colours from the
 * item's style objects, and reports each date pick to a value-change listener. The constructor
 * loads the item's styles, stores the listener, sets layout and styles, wires listeners, then
 * selects the item's date and its optional min/max range. Most styling is done by day decorators
 * whose shouldDecorate tests mostly route selected, today, weekend and other days to different
 * decorators. Clicking the month title opens a year list; picking a year keeps the day and month
 * of the selected or shown date. getVariableData and setVariableData turn the selection into a
 * string and back.
 */
package com.eldarix.ae.Views.CalendarView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.Views.AEOnViewValueChangedListener;
import com.eldarix.ae.Views.AEViewWithVariable;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.SelectionStyle;
import com.eldarix.ae.models.StyleItem;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AECalendarView extends MaterialCalendarView implements AEViewWithVariable {

    /**
     * Assigned in scrollToCurrentYear when the year list is shown; the title click handler resizes
     * it and a year click dismisses it.
     */
    AlertDialog yearsDialog;
    /**
     * Captured once at construction, so isToday keeps comparing against this day even if the view
     * is still shown after midnight.
     */
    Calendar today = new GregorianCalendar();
    /**
     * May be null; the selection listener checks it before reporting.
     */
    AEOnViewValueChangedListener valueChangedListener;
    private ArticleViewItem viewItem;
    private StyleItem style;
    private SelectionStyle selectionStyle;
    private SelectionStyle weekdaysStyle;
    private SelectionStyle weekendStyle;
    private SelectionStyle todayStyle;
    private SelectionStyle headerStyle;
    /**
     * Pattern used only for the string sent to the value listener.
     */
    private String dateFormat;

    /**
     * Transparent background that the weekday and weekend decorators apply to days that should
     * show neither the tinted today drawable nor a weekend colour.
     */
    private Drawable emptyDrawable = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Built lazily on the first applyStyles call that can build it, then reused by later calls.
     */
    private Drawable weekendDrawable;
    private Drawable todayDrawable;

    /**
     * initData must run first because applyStylesWithParams and the decorators read the style
     * fields it fills.
     */
    public AECalendarView(Context context, final ArticleViewItem item, AEOnViewValueChangedListener listener) {
        super(context);
        initData(item);
        this.valueChangedListener = listener;
        applyStylesWithParams();
        setListeners();
        setDates(item);
    }

    /**
     * The item's date is selected and shown first. Bounds are committed only when at least one
     * exists, and only then are out-of-range days shown and dimmed.
     */
    private void setDates(ArticleViewItem item) {
        selectDate(item.getDate());

        MaterialCalendarView.StateBuilder stateBuilder = state().edit();

        Date minDate = item.getMin_date();
        if (minDate != null) {
            stateBuilder.setMinimumDate(CalendarDay.from(minDate));
        }

        Date maxDate = item.getMax_date();
        if (maxDate != null) {
            stateBuilder.setMaximumDate(CalendarDay.from(maxDate));
        }

        if (maxDate != null || minDate != null) {
            stateBuilder.commit();
            setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);

            // dimm if showing days outside range
            this.addDecorator(new DayViewDecorator() {
                @Override
                public void decorate(DayViewFacade view) {
                    // A non-colour background counts as 0 (fully transparent black).
                    int backgroundColor = 0;
                    Drawable background = getBackground();
                    if (background instanceof ColorDrawable) {
                        backgroundColor = ((ColorDrawable) background).getColor();
                    }
                    int textColor = Color.BLACK;
                    if (style.getColor() != null) {
                        textColor = style.getColor();
                    }
                    // Blends 30% text with 70% background. Example: black text on white gives
                    // about 178 per RGB channel, a mid grey; on the transparent fallback it gives
                    // black at alpha about 76.
                    final int mixed = ColorUtils.blendARGB(textColor, backgroundColor, 0.7f);
                    view.addSpan(new ForegroundColorSpan(mixed));
                }

                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    // Dims only days that lie outside the committed bounds.
                    return !day.isInRange(getMinimumDate(), getMaximumDate());
                }
            });
        }
    }

    private void initData(ArticleViewItem item) {
        viewItem = item;
        style = item.getFinalStyle();
        selectionStyle = item.getSelectionStyle();
        headerStyle = item.getHeader_style();
        weekendStyle = item.getWeekend_style();
        weekdaysStyle = item.getWeekdays_style();
        todayStyle = item.getToday_style();
        dateFormat = item.date_format;
        // TextUtils.isEmpty is also true for null, so a missing format falls back to the ISO-like
        // pattern too.
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = "yyyy-MM-dd";
        }
    }

    /**
     * On a date pick the view restyles before reporting the formatted date. On a title click the
     * year dialog is built, then scrollToCurrentYear shows it. Only after that does yearsDialog
     * refer to the shown dialog, so the fixed size is applied to its window after show.
     */
    private void setListeners() {
        this.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Re-running applyStyles adds a fresh set of decorators beside those added
                // earlier.
                applyStyles();
                if (valueChangedListener != null) {
                    valueChangedListener.onViewValueChanged(AECalendarView.this,
                            viewItem,
                            viewItem.getVariable(),
                            getVariableDataAsDateString());
                }
            }
        });

        this.setOnTitleClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AECalendarView.this.getContext());
                View v = LayoutInflater.from(AECalendarView.this.getContext()).inflate(R.layout.select_year_dialog, null);
                builder.setView(v);
                RecyclerView rv = setYearsRecyclerView(v);
                scrollToCurrentYear(builder, rv);
                if (AECalendarView.this.yearsDialog != null && AECalendarView.this.yearsDialog.getWindow() != null) {
                    AECalendarView.this.yearsDialog.getWindow().setLayout(
                            AECalendarView.this.getResources().getDimensionPixelSize(R.dimen.select_years_dialog_width),
                            AECalendarView.this.getResources().getDimensionPixelSize(R.dimen.select_years_dialog_height));
                }
            }
        });
    }

    /**
     * The list row for a year is its offset from START_YEAR. For example, a calendar showing a
     * month of 2024 scrolls to row 54. The year comes from the displayed month, not the selection.
     * This method also shows the dialog, and the caller's resize depends on that.
     */
    private void scrollToCurrentYear(AlertDialog.Builder builder, RecyclerView rv) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(getCurrentDate().getDate().getTime());
        int currentYear = cal.get(Calendar.YEAR);
        rv.scrollToPosition(currentYear - SelectYearsAdapter.START_YEAR);
        yearsDialog = builder.show();
    }

    /**
     * A tapped year replaces the year of the selected date, or of the displayed date if nothing is
     * selected, keeping its day and month. The result is selected, the view is restyled and the
     * dialog is dismissed.
     */
    @NonNull
    private RecyclerView setYearsRecyclerView(View v) {
        RecyclerView rv = v.findViewById(R.id.rvYears);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new SelectYearsAdapter(
                new SelectYearsAdapter.OnYearsListEvents() {
                    @Override
                    public void onYearClicked(Date date) {
                        CalendarDay selectedDate = getSelectedDate();
                        if (null == selectedDate) {
                            selectedDate = getCurrentDate();
                        }
                        Date currentDate = selectedDate.getDate();
                        // Both sides of setYear use years since 1900, so the values match. For
                        // example, 15 Mar 2020 with 1995 clicked gives 15 Mar 1995. Date's lenient
                        // fields roll 29 Feb into 1 Mar when the target year is not a leap year.
                        currentDate.setYear(date.getYear());
                        selectDate(currentDate);
                        applyStyles();
                        yearsDialog.dismiss();
                    }
                }
        );
        rv.setAdapter(adapter);
        return rv;
    }

    /**
     * Moves the visible page to the date and marks it selected in one step.
     */
    private void selectDate(Date newDate) {
        setCurrentDate(newDate);
        setSelectedDate(newDate);
    }

    /**
     * Returns "no date" when nothing is selected. Otherwise it formats the selection's
     * milliseconds, e.g. 5 Jan 2021 with the default pattern gives "2021-01-05".
     */
    private String getVariableDataAsDateString() {
        return getSelectedDate() == null
                ? "no date"
                : DateFormat.format(dateFormat,
                getSelectedDate().getDate().getTime()).toString();
    }

    /**
     * Returns null when nothing is selected. Otherwise the instant is shifted by the default
     * zone's offset and cut to whole seconds, so a local-midnight date gives the epoch second of
     * UTC midnight on the same calendar day. Example: at UTC+2, 5 Jan 2021 00:00 local is 4 Jan
     * 22:00Z, and adding 2 hours gives 1609804800.
     */
    @Override
    public String getVariableData(ArticleViewItem viewItem) {
        String dateStr = null;

        if (getSelectedDate() != null) {
            Date d = getSelectedDate().getDate();
            d = new Date(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
            dateStr = String.valueOf(d.getTime() / 1000);
        }

        return dateStr;
    }

    /**
     * The string is parsed by GlobalHelper.toDate and the result is selected and shown without
     * restyling.
     */
    @Override
    public void setVariableData(String data, ArticleViewItem viewItem) {
        Date date = GlobalHelper.toDate(data);
        selectDate(date);
    }

    /**
     * Full width, with wrap-content height unless the style gives a positive pixel height.
     */
    private void applyStylesWithParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        if (style.getHeightInPixels() > 0) {
            Logger.i("aetrace", "AECalendarView applying height: " + style.getHeightInPixels());
            params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    style.getHeightInPixels());
        }
        this.setLayoutParams(params);

        applyStyles();
    }

    /**
     * Called from the constructor, after each date pick and after each year pick. Every
     * decorator-based step registers new decorators each time.
     */
    private void applyStyles() {
        applyStyle();
        applySelectedStyle();
        applyWeekDaysStyle();
        applyWeekendDaysStyle();
        applyTodayStyle();
        applyHeaderStyle();
        applyWeekdayLabelsStyle();
    }

    /**
     * The background colour goes to the library's selection colour, while the text colour needs a
     * decorator that matches only the selected day.
     */
    private void applySelectedStyle() {
        if (selectionStyle != null) {
            if (selectionStyle.getBackgroundColor() != null) {
                setSelectionColor(selectionStyle.getBackgroundColor());
            }
            if (selectionStyle.getTextColor() != null) {
                this.addDecorator(new DayViewDecorator() {
                    @Override
                    public void decorate(DayViewFacade view) {
                        view.addSpan(new ForegroundColorSpan(selectionStyle.getTextColor()));
                    }

                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        return getSelectedDate() != null && getSelectedDate().equals(day);
                    }
                });
            }
        }
    }

    /**
     * Compares year and day-of-year with the captured today field, so times of day do not matter.
     */
    private boolean isToday(CalendarDay day) {
        return day != null
                && (day.getCalendar().get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == day.getCalendar().get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Only Saturday and Sunday count, whatever the locale's week layout.
     */
    private boolean isWeekendDay(CalendarDay day) {
        return day != null &&
                (Calendar.SUNDAY == day.getCalendar().get(Calendar.DAY_OF_WEEK)
                        || Calendar.SATURDAY == day.getCalendar().get(Calendar.DAY_OF_WEEK));
    }

    private void applyStyle() {
        if (style != null) {
            if (style.getBackgroundColor() != null) {
                setBackgroundColor(style.getBackgroundColor());
            }
        }
    }

    /**
     * The decorator is added whenever a today style exists, even without colours. The tinted
     * background is built only when a background colour is given.
     */
    private void applyTodayStyle() {
        if (todayStyle != null) {
            if (todayDrawable == null && todayStyle.getBackgroundColor() != null) {
                Drawable basicDrawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar_today_background);
                todayDrawable = DrawableCompat.wrap(basicDrawable);
                DrawableCompat.setTint(todayDrawable, todayStyle.getBackgroundColor());
            }
            this.addDecorator(new DayViewDecorator() {
                @Override
                public void decorate(DayViewFacade view) {
                    // Text colour falls back to the main style colour when the today style has
                    // none.
                    if (todayStyle.getTextColor() != null) {
                        view.addSpan(new ForegroundColorSpan(todayStyle.getTextColor()));
                    } else if (style.getColor() != null) {
                        // use default
                        view.addSpan(new ForegroundColorSpan(style.getColor()));
                    }
                    if (todayDrawable != null) {
                        view.setBackgroundDrawable(todayDrawable);
                    } else {
                        view.setBackgroundDrawable(emptyDrawable);
                    }
                }

                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    // Skips today when it is selected, so the selection look takes over.
                    return isToday(day) && (getSelectedDate() == null || !getSelectedDate().equals(day));
                }
            });
        }
    }

    /**
     * Covers ordinary days: not selected, not a weekend while a weekend style exists, not today
     * while a today style exists, and inside the range. Out-of-range days are left to the dimming
     * decorator.
     */
    private void applyWeekDaysStyle() {
        if (style != null && style.getColor() != null) {
            this.addDecorator(new DayViewDecorator() {
                @Override
                public void decorate(DayViewFacade view) {
                    view.addSpan(new ForegroundColorSpan(style.getColor()));
                    // Backgrounds are cleared here only when a today drawable exists.
                    if (todayDrawable != null) {
                        view.setBackgroundDrawable(emptyDrawable);
                    }
                }

                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    return (getSelectedDate() == null || !getSelectedDate().equals(day))
                            && !(isWeekendDay(day) && weekendStyle != null)
                            && !(isToday(day) && todayStyle != null)
                            && day.isInRange(getMinimumDate(), getMaximumDate());
                }
            });
        }
    }

    /**
     * Added only when the weekend style has a text colour. There is no range check, so an
     * out-of-range weekend can also match the dimming decorator.
     */
    private void applyWeekendDaysStyle() {
        if (weekendStyle != null && weekendStyle.getTextColor() != null) {
            if (weekendDrawable == null && weekendStyle.getBackgroundColor() != null) {
                weekendDrawable = new ColorDrawable(weekendStyle.getBackgroundColor());
            }
            this.addDecorator(new DayViewDecorator() {
                @Override
                public void decorate(DayViewFacade view) {
                    view.addSpan(new ForegroundColorSpan(weekendStyle.getTextColor()));
                    if (weekendDrawable != null) {
                        view.setBackgroundDrawable(weekendDrawable);
                    } else if (todayDrawable != null) {
                        view.setBackgroundDrawable(emptyDrawable);
                    }
                }

                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    return (getSelectedDate() == null || !getSelectedDate().equals(day)) && isWeekendDay(day)
                            && !(isToday(day) && todayStyle != null);
                }
            });
        }
    }

    /**
     * The header text colour also tints the month arrows.
     */
    private void applyHeaderStyle() {
        if (headerStyle != null) {
            if (headerStyle.getBackgroundColor() != null) {
                setHeaderBackground(headerStyle.getBackgroundColor());
            }
            if (headerStyle.getTextColor() != null) {
                setTitleColor(headerStyle.getTextColor());
                setArrowColor(headerStyle.getTextColor());
            }
        }
    }

    /**
     * Styles the row of weekday names, not the day cells.
     */
    private void applyWeekdayLabelsStyle() {
        if (weekdaysStyle != null) {
            if (weekdaysStyle.getBackgroundColor() != null) {
                setWeekdayBackgroundColor(weekdaysStyle.getBackgroundColor());
            }
            if (weekdaysStyle.getTextColor() != null) {
                setWeekdayTextColor(weekdaysStyle.getTextColor());
            }
        }
    }
}
