// Stand-in for OneSignal's com.onesignal.OSNotificationOpenResult (OneSignal 3.x): a push message the user
// opened.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
