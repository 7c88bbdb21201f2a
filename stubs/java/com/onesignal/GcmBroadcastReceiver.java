// Stand-in for OneSignal's com.onesignal.GcmBroadcastReceiver (OneSignal 3.x): the receiver the OneSignal library
// declares for Google's push broadcast (com.google.android.c2dm.intent.RECEIVE). A message that OneSignal sent
// (its "custom" extra is a JSON object with the notification id "i" and the additional data "a") goes to the app's
// NotificationReceivedHandler on a worker thread; unless the app is in the foreground with the in-focus display
// None, it is also shown as a notification ("title", "alert") whose tap opens NotificationOpenedActivity.
// Messages of other senders are left to the app's own receivers.
package com.onesignal;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldarix.ae.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final JSONObject custom = customOf(intent.getStringExtra("custom"));
        if (custom == null) {
            return;
        }
        Logger.i("aetrace.onesignal", "notification received: " + custom.optString("i"));

        if (!isAppInFocus(context) || OneSignal.getInFocusDisplaying() != OneSignal.OSInFocusDisplayOption.None) {
            show(context, intent, custom);
        }

        final OneSignal.NotificationReceivedHandler handler = OneSignal.getReceivedHandler();
        if (handler != null) {
            final OSNotification notification = notificationOf(custom);
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.notificationReceived(notification);
                    } finally {
                        result.finish();
                    }
                }
            }, "OneSignal received").start();
        }
    }

    /** The "custom" object of a OneSignal message, or null for another sender's message. */
    static JSONObject customOf(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject custom = new JSONObject(text);
            return custom.has("i") ? custom : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static OSNotification notificationOf(JSONObject custom) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = custom.optJSONObject("a");
        return notification;
    }

    /** In focus: the app's process is the one the user sees. */
    private static boolean isAppInFocus(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void show(Context context, Intent intent, JSONObject custom) {
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        int id = custom.optString("i").hashCode();
        Intent open = new Intent(context, NotificationOpenedActivity.class)
                .putExtra(NotificationOpenedActivity.EXTRA_CUSTOM, custom.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("alert"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
