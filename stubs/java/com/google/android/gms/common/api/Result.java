// Stand-in for Google Play services' com.google.android.gms.common.api.Result (play-services-basement):
// anything a Play services call answers with carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
