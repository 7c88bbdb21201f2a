package com.eldarix.ae;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.eldarix.ae.helpers.Logger;

/**
 * Receives GCM pushes and hands them to GcmIntentService under a wake lock, which the service
 * releases with completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("aetrace.push", "GCM message received");

        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));

        // GCM sends ordered broadcasts; the result says the message was taken.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
