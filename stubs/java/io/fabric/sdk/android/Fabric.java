// Stand-in for Fabric's io.fabric.sdk.android.Fabric (fabric): starts the kits it is given, once per kit
// class for the process. Unlike the real one, a later with() call still starts kits that are new to it
// (the app starts Crashlytics first and Twitter later).
package io.fabric.sdk.android;

import android.content.Context;

import com.eldarix.ae.helpers.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static Fabric sInstance;

    private final Map<Class<? extends Kit>, Kit> mKits = new LinkedHashMap<Class<? extends Kit>, Kit>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        for (Kit kit : kits) {
            if (!sInstance.mKits.containsKey(kit.getClass())) {
                sInstance.mKits.put(kit.getClass(), kit);
                kit.start();
                Logger.i("aetrace.fabric", "started kit " + kit.getIdentifier() + " " + kit.getVersion());
            }
        }
        return sInstance;
    }

    /** The started kit of that class, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return sInstance != null ? kitClass.cast(sInstance.mKits.get(kitClass)) : null;
    }
}
