package com.eldarix.ae.models;

import android.view.View;

/**
 * Told when a fetch or an action completion has finished. Callers hold it weakly.
 */
public interface FetchedDataListener {

    /**
     * 0 when everything went well, -1 when completing the action failed, -2 when a Facebook login
     * failed, -3 when a fetch had a critical error. May be called on a worker thread.
     */
    void dataFetched(int errorCode);

    void startCompleteActionAnimation(View sender);

    void stopCompleteActionAnimation();

    /**
     * Waits until an ad shown before completion is closed; true when an ad was shown.
     */
    boolean waitForAdsToFinish();
}
