// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (play-services-analytics): adds its
// tracking id and screen name to each hit and queues it in its GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();
    private boolean mExceptionReporting;
    private boolean mAutoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mFields.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        mAutoActivityTracking = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        mFields.put("&ate", enable ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    /** The hit's own parameters win over the tracker's fields. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        if (params != null) {
            hit.putAll(params);
        }
        mAnalytics.queueHit(hit);
    }

    boolean isExceptionReporting() {
        return mExceptionReporting;
    }

    boolean isAutoActivityTracking() {
        return mAutoActivityTracking;
    }
}
