// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics):
// makes trackers and keeps the hits they send in a local queue; nothing is dispatched over the network.
package com.google.android.gms.analytics;

import android.content.Context;

import com.eldarix.ae.helpers.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    /** The queue keeps the newest hits up to this count. */
    private static final int MAX_QUEUED_HITS = 200;
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Map<String, String>> mQueuedHits = new ArrayList<Map<String, String>>();
    private int mLocalDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** Seconds between dispatches of the queued hits. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void queueHit(Map<String, String> hit) {
        synchronized (mQueuedHits) {
            mQueuedHits.add(hit);
            if (mQueuedHits.size() > MAX_QUEUED_HITS) {
                mQueuedHits.remove(0);
            }
        }
        Logger.i("aetrace.analytics", "queued hit " + hit + " (dispatch period " + mLocalDispatchPeriod + "s)");
    }

    /** The hits queued so far, oldest first; for tests. */
    List<Map<String, String>> getQueuedHits() {
        synchronized (mQueuedHits) {
            return new ArrayList<Map<String, String>>(mQueuedHits);
        }
    }
}
