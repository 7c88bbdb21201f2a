package com.eldarix.ae;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;

public class InstallReceiver extends BroadcastReceiver {
    // Called when the BroadcastReceiver gets an Intent it's registered to receive
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.w("aetrace", "application install/update event received");
        // Adds the shortcut for every intent this receiver gets, without checking the intent
        // action.
        GlobalHelper.addShortcut(context);
    }
}
