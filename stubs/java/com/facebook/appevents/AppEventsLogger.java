// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (facebook-core), app analytics:
// records each app activation with the app id; nothing is sent.
package com.facebook.appevents;

import android.app.Application;

import com.eldarix.ae.helpers.Logger;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> sActivations = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The Facebook SDK has not been initialized");
        }
        String record = application.getPackageName() + " app id " + FacebookSdk.getApplicationId();
        synchronized (sActivations) {
            sActivations.add(record);
        }
        Logger.i("aetrace.facebook", "app activated: " + record);
    }

    /** The activations recorded so far; for tests. */
    static List<String> getActivations() {
        synchronized (sActivations) {
            return new ArrayList<String>(sActivations);
        }
    }
}
