// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (analytics): init() starts a session with
// the app's API key; onError() records the reported errors. Nothing is sent.
package com.flurry.android;

import android.content.Context;

import com.eldarix.ae.helpers.Logger;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {

    /** Errors kept, newest last. */
    private static final int MAX_ERRORS = 200;
    private static final List<String> sErrors = new ArrayList<String>();
    private static volatile String sApiKey;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String apiKey) {
        if (context == null) {
            throw new NullPointerException("Context passed to init() was null.");
        }
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("API key must be specified");
        }
        sApiKey = apiKey;
        Logger.i("aetrace.flurry", "session started for API key " + apiKey);
    }

    public static boolean isSessionActive() {
        // True from the first successful init() until the process ends, with no activity tracking;
        // Flurry's own session starts and ends with the app's activities.
        return sApiKey != null;
    }

    public static void onError(String errorId, String message, Throwable exception) {
        record(errorId, message, exception != null ? exception.getClass().getName() : null);
    }

    public static void onError(String errorId, String message, String errorClass) {
        record(errorId, message, errorClass);
    }

    private static void record(String errorId, String message, String errorClass) {
        String error = errorId + ": " + message + " (" + errorClass + ")";
        synchronized (sErrors) {
            sErrors.add(error);
            if (sErrors.size() > MAX_ERRORS) {
                sErrors.remove(0);
            }
        }
        Logger.i("aetrace.flurry", "error " + error);
    }

    /** The errors recorded so far, oldest first; for tests. */
    static List<String> getErrors() {
        synchronized (sErrors) {
            return new ArrayList<String>(sErrors);
        }
    }
}
