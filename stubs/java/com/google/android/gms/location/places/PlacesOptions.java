// Stand-in for Google Places' com.google.android.gms.location.places.PlacesOptions (play-services-places):
// the (empty) options of the Places API.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class PlacesOptions implements Api.ApiOptions.Optional {

    private PlacesOptions() {
    }
}
