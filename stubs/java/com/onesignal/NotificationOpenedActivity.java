// Stand-in for OneSignal's com.onesignal.NotificationOpenedActivity (OneSignal 3.x): opened by the tap on a
// notification the OneSignal receiver showed. It hands the opened notification to the app's
// NotificationOpenedHandler, then starts the app's launcher activity (OneSignal's default on open) and closes.
package com.onesignal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eldarix.ae.helpers.Logger;

import org.json.JSONObject;

public class NotificationOpenedActivity extends Activity {

    static final String EXTRA_CUSTOM = "onesignal_custom";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject custom = GcmBroadcastReceiver.customOf(getIntent().getStringExtra(EXTRA_CUSTOM));
        OneSignal.NotificationOpenedHandler handler = OneSignal.getOpenedHandler();
        if (custom != null && handler != null) {
            Logger.i("aetrace.onesignal", "notification opened: " + custom.optString("i"));
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = GcmBroadcastReceiver.notificationOf(custom);
            handler.notificationOpened(result);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
        finish();
    }
}
