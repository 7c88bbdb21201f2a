/*
 * A year list for the calendar's year dialog: rows for 1970 through 2099, each holding a Date in
 * that year and a text label. Tapping a row passes its Date to the OnYearsListEvents callback.
 * Rows are built once in the constructor, so a row's position equals year minus START_YEAR, which
 * the calendar uses to scroll to a year.
 */
package com.eldarix.ae.Views.CalendarView;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldarix.ae.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SelectYearsAdapter extends RecyclerView.Adapter<SelectYearsAdapter.ViewHolder> {

    public static final int START_YEAR = 1970;
    /**
     * Exclusive bound: the list stops at 2099, 130 rows in total.
     */
    public static final int END_YEAR = 2100;
    private OnYearsListEvents mListener;
    private ArrayList<YearsItem> items = new ArrayList<>();

    public SelectYearsAdapter(OnYearsListEvents listener) {
        mListener = listener;
        generateData();
    }

    /**
     * One calendar is reused and only its year changes, so each Date carries today's month, day
     * and time in that year. For example, row 30 holds a date in 2000. getTime returns a new Date
     * each call, so rows do not share an instance.
     */
    private void generateData() {
        Calendar cal = new GregorianCalendar();
        for (int year = START_YEAR; year < END_YEAR; year++) {
            cal.set(Calendar.YEAR, year);
            items.add(new YearsItem(cal.getTime(), String.valueOf(year)));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_years_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder so the click listener, set once per holder, reports the
        // row it is currently bound to after recycling.
        holder.mItem = items.get(position);
        holder.tvYear.setText(holder.mItem.label);
    }

    @Override
    public int getItemCount() {
        return null == items
                ? 0
                : items.size();
    }

    public interface OnYearsListEvents {
        void onYearClicked(Date date);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvYear;

        public YearsItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvYear = view.findViewById(R.id.tvYear);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mItem stays null until the holder's first bind, so an early click is
                    // ignored.
                    if (null != mListener && null != mItem) {
                        mListener.onYearClicked(mItem.date);
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + "'";
        }
    }

    private class YearsItem {
        public Date date;
        public String label;

        public YearsItem(Date date, String label) {
            this.date = date;
            this.label = label;
        }
    }
}
