// Stand-in for Google Places' com.google.android.gms.location.places.GeoDataApi (play-services-places).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GeoDataApi {

    /**
     * Places whose name or address has a word starting with each typed word, within the filter's kind and
     * country, those inside the bounds (a bias, may be null) first.
     */
    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                          LatLngBounds bounds, AutocompleteFilter filter);
}
