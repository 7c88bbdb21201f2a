// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crashlytics), crash reporting. Once started
// through Fabric it notes every uncaught exception (then hands it to the handler that was there before, or
// prints it when there was none); log() writes to the Android log and keeps the newest lines. Nothing is
// sent.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /** The log keeps the newest lines up to this count. */
    private static final int MAX_LOG_LINES = 200;
    private static final List<String> sLog = new ArrayList<String>();
    private static final List<Throwable> sCrashes = new ArrayList<Throwable>();
    private static boolean sHandlerInstalled;

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "standin";
    }

    @Override
    protected void onStart() {
        synchronized (Crashlytics.class) {
            if (sHandlerInstalled) {
                return;
            }
            sHandlerInstalled = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                synchronized (sCrashes) {
                    sCrashes.add(throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    throwable.printStackTrace();
                }
            }
        });
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        synchronized (sLog) {
            sLog.add(priority + "/" + tag + ": " + msg);
            if (sLog.size() > MAX_LOG_LINES) {
                sLog.remove(0);
            }
        }
    }

    /** The kept log lines, oldest first; for tests. */
    static List<String> getLog() {
        synchronized (sLog) {
            return new ArrayList<String>(sLog);
        }
    }

    /** The uncaught exceptions noted so far; for tests. */
    static List<Throwable> getCrashes() {
        synchronized (sCrashes) {
            return new ArrayList<Throwable>(sCrashes);
        }
    }
}
