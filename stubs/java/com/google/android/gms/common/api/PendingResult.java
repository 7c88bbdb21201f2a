// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (play-services-base):
// the answer of a call that a caller may block on.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /** Blocks until the answer is there (at most the given time) and returns it. */
    public abstract R await(long time, TimeUnit unit);
}
