// Stand-in for OneSignal's com.onesignal.OSNotificationPayload (OneSignal 3.x): a push message's contents.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    /** The message's custom data, or null. */
    public JSONObject additionalData;
}
