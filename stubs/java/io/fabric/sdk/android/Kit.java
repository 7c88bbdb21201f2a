// Stand-in for Fabric's io.fabric.sdk.android.Kit (fabric): one SDK (Crashlytics, Twitter) that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();

    /** Called by Fabric.with once per kit class. */
    protected void onStart() {
    }

    final void start() {
        onStart();
    }
}
