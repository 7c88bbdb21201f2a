// Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller
// (play-services-basement). The real one installs Play services' up-to-date security provider; the JVM
// that runs the app here brings its own, so there is nothing to install and every request succeeds.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private ProviderInstaller() {
    }

    /** Must be called on the main thread; the listener hears onProviderInstalled there. */
    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        if (context == null || listener == null) {
            throw new NullPointerException("Context and listener must not be null");
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the UI thread");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstalled();
            }
        });
    }
}
