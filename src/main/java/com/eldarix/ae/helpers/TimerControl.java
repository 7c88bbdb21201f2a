/*
 * Countdown widget that inflates a layout, shows the remaining time in its tvHours1 text view and
 * notifies registered listeners when the countdown finishes. startTimer replaces any running
 * CounterClass, which ticks every 80 ms and formats the time as mm : ss, or as hh : mm : ss from
 * one hour up. TimersHelper keeps weak references to these controls so they can be cancelled by
 * action id.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.R;

import java.util.ArrayList;

public class TimerControl extends LinearLayout {

    public CounterClass timer;
    private ArrayList<TimerExpiredListener> listeners = new ArrayList<TimerExpiredListener>();
    /**
     * Layout to inflate, overridden by the two-argument constructor; any layout used must contain
     * a TextView with id tvHours1.
     */
    private int viewLayout = R.layout.component_timer;
    private String menuId;

    public interface TimerExpiredListener {
        void timerExpired(TimerControl timerControl);
    }

    private TextView tvTime;

    public TimerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }


    public TimerControl(Context context, int viewLayout) {
        super(context);
        this.viewLayout = viewLayout;
        init();
    }

    public TimerControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    public void setOnExpiredListener(TimerExpiredListener listener) {
        // Listeners accumulate and are never removed; adding the same one twice makes it fire
        // twice.
        listeners.add(listener);
    }

    public void init() {
        LayoutInflater inflater = (LayoutInflater)
        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated directly into this layout, so child is this view itself. init reads viewLayout,
        // so a custom layout must be assigned before init runs.
        View child = inflater.inflate(viewLayout, this);

        tvTime = (TextView) child.findViewById(R.id.tvHours1);

    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startTimer(long mSeconds) {
        Logger.i("aetrace.timer", "start timer: %d", mSeconds);
        // Cancels any previous countdown, so only one counter drives the text.
        if (timer != null) {
            timer.cancel();
        }

        timer = new CounterClass(mSeconds, 80);
        timer.start();
        // A manual tick shows the starting value at once instead of waiting for the first
        // scheduled tick.
        timer.onTick(mSeconds);
    }

    public class CounterClass extends CountDownTimer {

        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // The finished display always uses the two-part form.
            tvTime.setText("00:00");

            // Listeners are notified in the order they were added.
            for (int i=0;i<listeners.size();i++) {
                listeners.get(i).timerExpired(TimerControl.this);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // round if we have 1.342 seconds
            int seconds = (int) ((millisUntilFinished+999) / 1000);

            int hours = seconds / 3600;
            if (hours != 0) {
                // For example, 3725 seconds shows as 01 : 02 : 05, and below an hour 125 seconds
                // shows as 02 : 05.
                tvTime.setText(String.format("%02d : %02d : %02d", seconds / 3600, seconds % 3600 /
                        60, seconds % 60));
            }
            else {
                tvTime.setText(String.format("%02d : %02d", seconds % 3600 /
                        60, seconds % 60));
            }

        }
    }

    public TextView getTvTime() {
        return tvTime;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuId() {
        return menuId;
    }
}
