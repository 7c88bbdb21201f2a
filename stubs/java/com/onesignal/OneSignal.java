// Stand-in for OneSignal's com.onesignal.OneSignal (OneSignal 3.x), the push service. init() keeps the
// handlers it is given and gives this install a OneSignal user id and a push registration id (made once
// and kept in the app's preferences, as an install's ids are); idsAvailable() answers with them. Messages arrive
// through GcmBroadcastReceiver (the push broadcast a device delivers); nothing is sent over the network.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.eldarix.ae.helpers.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static final String PREFS = "onesignal.standin";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final List<IdsAvailableHandler> sWaitingForIds = new ArrayList<IdsAvailableHandler>();

    private static NotificationOpenedHandler sOpenedHandler;
    private static NotificationReceivedHandler sReceivedHandler;
    private static OSInFocusDisplayOption sInFocusDisplaying = OSInFocusDisplayOption.InAppAlert;
    private static String sUserId;
    private static String sRegistrationId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption option) {
        sInFocusDisplaying = option;
    }

    /** Answers on the main thread once init() has run. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        synchronized (OneSignal.class) {
            if (sUserId == null) {
                sWaitingForIds.add(handler);
                return;
            }
        }
        answerIds(handler);
    }

    private static void answerIds(final IdsAvailableHandler handler) {
        final String userId;
        final String registrationId;
        synchronized (OneSignal.class) {
            userId = sUserId;
            registrationId = sRegistrationId;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, registrationId);
            }
        });
    }

    private static void init(Builder builder) {
        SharedPreferences prefs = builder.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        String registrationId = prefs.getString("registration_id", null);
        if (userId == null || registrationId == null) {
            // Both ids are random UUIDs made on the device and kept across launches, so no server
            // knows either of them, unlike the real library, which gets the user id from
            // OneSignal's server and the registration id from Google's push registration.
            userId = UUID.randomUUID().toString();
            registrationId = "onesignal-" + UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).putString("registration_id", registrationId).apply();
        }
        List<IdsAvailableHandler> waiting;
        synchronized (OneSignal.class) {
            sOpenedHandler = builder.mOpenedHandler;
            sReceivedHandler = builder.mReceivedHandler;
            sUserId = userId;
            sRegistrationId = registrationId;
            waiting = new ArrayList<IdsAvailableHandler>(sWaitingForIds);
            sWaitingForIds.clear();
        }
        Logger.i("aetrace.onesignal", "initialized, user id " + userId);
        for (IdsAvailableHandler handler : waiting) {
            answerIds(handler);
        }
    }

    /** The handlers init() was given. */
    static NotificationOpenedHandler getOpenedHandler() {
        return sOpenedHandler;
    }

    static NotificationReceivedHandler getReceivedHandler() {
        return sReceivedHandler;
    }

    static OSInFocusDisplayOption getInFocusDisplaying() {
        return sInFocusDisplaying;
    }

    public static class Builder {
        private final Context mContext;
        private NotificationOpenedHandler mOpenedHandler;
        private NotificationReceivedHandler mReceivedHandler;

        private Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            mOpenedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            mReceivedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }
}
