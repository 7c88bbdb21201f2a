package com.eldarix.ae;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.eldarix.ae.helpers.ForegroundCheckTask;
import com.eldarix.ae.helpers.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.ExecutionException;

public class GcmIntentService extends IntentService {

	private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // isEmpty() unparcels the Bundle before any value is read from it.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types not
             * handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                //no need to do anything here
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                //no need to do anything here
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                String from = extras.getString("from");

                // Messages from google.com/iid never produce a notification.
                if (!"google.com/iid".equals(from)) {
                    sendNotification(extras);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handles the push commands and, when the app is not in the foreground,
     * puts the message into a notification and posts it.
     */
    public void sendNotification(final Bundle bundle) {

    	boolean foreground = false;


        // This whole path runs only when OneSignal is not configured.
        if(!CustomApplication.hasOneSignalAppId()){
            try {
                foreground = (boolean)new ForegroundCheckTask().execute(this).get();
            } catch (InterruptedException | ExecutionException e) {
                Logger.e("aetrace","",e);
            }

            if(ActivityMain.getInstance() != null){
                // Runs whenever the main activity exists, whether or not the app is in the
                // foreground.
                ActivityMain.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomApplication.setPushParametersFromBundle(bundle);
                        if(CustomApplication.pushParameters != null){
                            CustomApplication.handlePushMessageCommands(CustomApplication.pushParameters.onreceive_foreground);
                        }
                    }
                });
            }


            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            String msg = bundle.getString("message");
            String title = bundle.getString("title");

            if (title == null) {
                title = getResources().getString(R.string.app_name);
            }

            // Every notification uses id 1, so a new one replaces the one still shown. With
            // FLAG_UPDATE_CURRENT it also updates the extras of the earlier PendingIntent.
            int notificationID = createNotificationId();


            if(!foreground){
                Intent intent = new Intent(this, ActivityInit.class);
                // ActivityInit gets the whole push bundle to act on when the notification is
                // opened.
                intent.putExtra("PUSH_MESSAGE_PARAMS", bundle);

                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setContentText(msg);

                // Lights are always on. Sound and vibration are added only for the string "1",
                // e.g. sound="1", vibrate="0" gives lights and sound.
                int defaults = Notification.DEFAULT_LIGHTS;

                if ("1".equals(bundle.getString("sound"))) {
                    defaults |= Notification.DEFAULT_SOUND;
                }

                if ("1".equals(bundle.getString("vibrate"))) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }

                mBuilder.setDefaults(defaults);
                mBuilder.setContentIntent(contentIntent);

                Notification notification = mBuilder.build();
                // Adds auto-cancel to the flags the builder set.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(notificationID, notification);
            }
        }
    }

    public int createNotificationId() {
        return 1;
    }
}
