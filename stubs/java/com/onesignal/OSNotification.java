// Stand-in for OneSignal's com.onesignal.OSNotification (OneSignal 3.x): a received push message.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
