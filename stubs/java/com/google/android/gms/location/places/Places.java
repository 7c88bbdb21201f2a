// Stand-in for Google Places' com.google.android.gms.location.places.Places (play-services-places): the Geo
// Data API. Its autocomplete answers from the stand-in's place list (internal/PlacesData), filtered by the
// typed text, the filter's kind of place and country, with places inside the bounds first.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.AutocompletePredictionEntity;
import com.google.android.gms.location.places.internal.PlacesData;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Places {

    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_ERROR = 13;

    public static final Api<PlacesOptions> GEO_DATA_API = new Api<PlacesOptions>("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                final GoogleApiClient client, final String query, final LatLngBounds bounds,
                final AutocompleteFilter filter) {
            if (!client.hasApi(GEO_DATA_API)) {
                throw new IllegalArgumentException("GoogleApiClient is not configured to use Places.GEO_DATA_API");
            }
            return new PendingResult<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
                    if (!client.isConnected()) {
                        return new AutocompletePredictionBuffer(new Status(STATUS_SIGN_IN_REQUIRED,
                                "GoogleApiClient is not connected"), Collections.<AutocompletePrediction>emptyList());
                    }
                    // A place list that is missing or not valid gives status 13, with the reading
                    // error as its message.
                    try {
                        List<AutocompletePredictionEntity> predictions = PlacesData.autocomplete(query, bounds, filter);
                        return new AutocompletePredictionBuffer(new Status(0), predictions);
                    } catch (IOException e) {
                        return new AutocompletePredictionBuffer(new Status(STATUS_ERROR, e.getMessage()),
                                Collections.<AutocompletePrediction>emptyList());
                    }
                }
            };
        }
    };

    private Places() {
    }
}
