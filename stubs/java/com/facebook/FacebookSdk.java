// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (facebook-core): holds the app id (read from the
// manifest's "com.facebook.sdk.ApplicationId" meta-data when there is one, or set later) and the request
// code offset of the SDK's activity results. Nothing goes over the network.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eldarix.ae.helpers.Logger;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 0xface;
    private static volatile String sApplicationId;
    private static volatile Context sApplicationContext;
    private static volatile int sCallbackRequestCodeOffset = DEFAULT_CALLBACK_REQUEST_CODE_OFFSET;
    private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext, int callbackRequestCodeOffset) {
        sApplicationContext = applicationContext.getApplicationContext();
        // Any offset is accepted here, even a negative one or a change after initialization; the
        // Facebook SDK throws a FacebookException in both cases.
        sCallbackRequestCodeOffset = callbackRequestCodeOffset;
        if (sApplicationId == null) {
            sApplicationId = readApplicationIdFromManifest(sApplicationContext);
        }
        Logger.i("aetrace.facebook", "sdk initialized, app id " + sApplicationId
                + ", request code offset " + callbackRequestCodeOffset);
    }

    private static String readApplicationIdFromManifest(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(APPLICATION_ID_PROPERTY);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest: no id
        }
        return null;
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static int getCallbackRequestCodeOffset() {
        return sCallbackRequestCodeOffset;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            return sLoggingBehaviors.contains(behavior);
        }
    }
}
