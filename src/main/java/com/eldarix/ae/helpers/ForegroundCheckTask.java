/*
 * An AsyncTask that reports whether the app's main process currently has foreground importance.
 * doInBackground takes the first Context passed to execute, switches to its application context
 * and scans the running processes. It looks for the one whose name equals the package name and
 * whose importance is IMPORTANCE_FOREGROUND. The result is false when the system returns no list
 * or no entry matches.
 */
package com.eldarix.ae.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Iterator;
import java.util.List;

public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... params) {
        // At least one Context must be passed to execute; only the first is read.
        final Context context = params[0].getApplicationContext();
        return isAppOnForeground(context);
    }

    private boolean isAppOnForeground(Context context) {
        boolean onForeground = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not being in the foreground.
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                // Only the process named exactly as the package counts, not its ":suffix" processes.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    onForeground = true;
                    break;
                }
            }
        }

        return onForeground;
    }
}
