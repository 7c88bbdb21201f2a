// Stand-in for Google Places' com.google.android.gms.location.places.ui.PlaceAutocomplete
// (play-services-places): the intent of the place search screen (here the stand-in PlaceAutocompleteActivity,
// which answers from the stand-in's place list) and the reading of its answer.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    /** Result code of a search that failed; getStatus tells why. */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_MODE = "com.google.android.gms.location.places.ui.mode";
    static final String EXTRA_FILTER = "com.google.android.gms.location.places.ui.filter";
    static final String EXTRA_BOUNDS = "com.google.android.gms.location.places.ui.bounds";
    static final String EXTRA_PLACE = "com.google.android.gms.location.places.ui.place";
    static final String EXTRA_STATUS_CODE = "com.google.android.gms.location.places.ui.status_code";
    static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.location.places.ui.status_message";

    private static final int STATUS_INTERNAL_ERROR = 8;

    private PlaceAutocomplete() {
    }

    /** The picked place in the search screen's answer, or null. */
    public static Place getPlace(Context context, Intent intent) {
        return intent != null ? (Place) intent.getSerializableExtra(EXTRA_PLACE) : null;
    }

    /** Why the search screen answered RESULT_ERROR. */
    public static Status getStatus(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_STATUS_CODE)) {
            return new Status(STATUS_INTERNAL_ERROR, "no status in the answer");
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, STATUS_INTERNAL_ERROR),
                intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final int mMode;
        private AutocompleteFilter mFilter;
        private LatLngBounds mBoundsBias;

        public IntentBuilder(int mode) {
            mMode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            mFilter = filter;
            return this;
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            mBoundsBias = bounds;
            return this;
        }

        /** Declares both exceptions as the real one does; Play services is never missing here. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlaceAutocompleteActivity.class);
            intent.putExtra(EXTRA_MODE, mMode);
            if (mFilter != null) {
                intent.putExtra(EXTRA_FILTER, mFilter);
            }
            if (mBoundsBias != null) {
                intent.putExtra(EXTRA_BOUNDS, mBoundsBias);
            }
            return intent;
        }
    }
}
