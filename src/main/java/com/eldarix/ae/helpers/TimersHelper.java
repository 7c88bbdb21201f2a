/*
 * Static registry that keeps timers in step. getTimerEndTime shares one end time per id across
 * views. addTimer and cancelTimers group weakly referenced TimerControl views by action id so that
 * all of them can be stopped together. All state lives in two process-wide maps.
 */
package com.eldarix.ae.helpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TimersHelper {

    private static HashMap<String,Long> timerEndTime = new  HashMap<String,Long>();

    private static HashMap<String,ArrayList<WeakReference<TimerControl>>> activeTimers =
            new HashMap<String,ArrayList<WeakReference<TimerControl>>>();

    /*
     * returns a given timer's end time, even if it it's created on another view.
     * this is just to sync up various timers in the view no matter where they are in the menu list
     */

    public static long getTimerEndTime(String id, long startTime, long duration) {
        // End times within one second of the stored one reuse it, so views created moments apart
        // count down together; stored 10000 with a computed 10600 returns 10000, while 11500
        // replaces the stored value and is returned.
        final long fuzzyRange = 1000;
        long endTime = startTime+duration;

        if (id != null && timerEndTime.get(id) != null) {
            long theTime = timerEndTime.get(id);
            long diff = Math.abs(theTime - endTime);

            if (diff > fuzzyRange) {
                timerEndTime.put(id, new Long(endTime));
            }
            else {
                endTime = theTime;
            }
        }
        else if (id != null) {
            // A null id is never stored; the computed end time is returned as is.
            timerEndTime.put(id, new Long(endTime));
        }

        return endTime;
    }





    public static void addTimer(String actionId, WeakReference<TimerControl> timerControlWeakReference) {

        // Weak references keep the registry from holding views alive; cleared references are
        // skipped when cancelling.
        ArrayList<WeakReference<TimerControl>> timersArray = activeTimers.get(actionId);

        if (timersArray == null) {
            timersArray = new ArrayList<WeakReference<TimerControl>>();
        }

        timersArray.add(timerControlWeakReference);
        activeTimers.put(actionId, timersArray);
    }


    public static void cancelTimers(String actionId) {
        ArrayList<WeakReference<TimerControl>> timers = activeTimers.get(actionId);
        cancelTimers(timers);
    }


    private static void cancelTimers(ArrayList<WeakReference<TimerControl>> timers) {
        if (timers == null) {
            return;
        }

        for (WeakReference<TimerControl> timerControlWeakReference :timers) {
            TimerControl timerControl = timerControlWeakReference.get();
            if (timerControl != null) {
                timerControl.cancelTimer();
            }
        }

        // Emptied after cancelling, so a later cancel for the same id does nothing until new
        // timers are added.
        timers.clear();
    }

}
