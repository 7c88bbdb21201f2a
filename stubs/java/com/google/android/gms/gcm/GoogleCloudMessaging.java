// Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm),
// the push service. Nothing is sent over the network: register() hands out a registration id for the
// sender ids it is given (the same id again for the same senders, kept in the app's preferences like an
// install's id), and getMessageType() reads the type that GCM puts in a received message's intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.eldarix.ae.helpers.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "gcm.standin";
    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /** Blocking, as the real call is: not allowed on the main thread. */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String[] senders = senderIds.clone();
        Arrays.sort(senders);
        String key = "regid:" + TextUtils.join(",", senders);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = "gcm-" + UUID.randomUUID().toString();
            prefs.edit().putString(key, regId).apply();
        }
        Logger.i("aetrace.gcm", "registered senders " + TextUtils.join(",", senders) + " as " + regId);
        return regId;
    }

    /** The "message_type" extra of a received message; a plain message has none. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                && intent.getAction() != null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
