// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base): names one
// Play services API (sign-in, places...) that a GoogleApiClient is built with, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    public interface ApiOptions {

        /** Options of an API that must be given to addApi. */
        interface HasOptions extends ApiOptions {
        }

        /** Options of an API that may be added without options. */
        interface NotRequiredOptions extends ApiOptions {
        }

        /** Options that may be given or left out. */
        interface Optional extends HasOptions, NotRequiredOptions {
        }
    }
}
