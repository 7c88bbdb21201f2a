// Stand-in for Google Places' com.google.android.gms.location.places.AutocompleteFilter (play-services-places):
// limits autocomplete answers to a kind of place (a TYPE_FILTER_* value, or else a Place.TYPE_* value) and
// to a country (ISO 3166-1 alpha-2 code).
package com.google.android.gms.location.places;

import java.io.Serializable;

public class AutocompleteFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_FILTER_NONE = 0;
    public static final int TYPE_FILTER_ADDRESS = 2;
    public static final int TYPE_FILTER_REGIONS = 4;
    public static final int TYPE_FILTER_CITIES = 5;
    public static final int TYPE_FILTER_ESTABLISHMENT = 34;
    public static final int TYPE_FILTER_GEOCODE = 1007;

    private final int mTypeFilter;
    private final String mCountry;

    private AutocompleteFilter(int typeFilter, String country) {
        mTypeFilter = typeFilter;
        mCountry = country;
    }

    public int getTypeFilter() {
        return mTypeFilter;
    }

    /** The country code, or null for any country. */
    public String getCountry() {
        return mCountry;
    }

    @Override
    public String toString() {
        return "AutocompleteFilter{typeFilter=" + mTypeFilter + ", country=" + mCountry + "}";
    }

    public static final class Builder {
        private int mTypeFilter = TYPE_FILTER_NONE;
        private String mCountry;

        public Builder setTypeFilter(int typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mTypeFilter, mCountry);
        }
    }
}
