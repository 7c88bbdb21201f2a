// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (play-services-maps): a
// latitude/longitude rectangle from its south-west to its north-east corner. A rectangle whose western
// longitude is greater than its eastern one crosses the 180th meridian.
package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Serializable so that it can travel as an Intent extra, as the bounds bias of PlaceAutocomplete
 * does, whereas Google's LatLngBounds is Parcelable instead.
 */
public final class LatLngBounds implements Serializable {

    private static final long serialVersionUID = 1L;

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) {
            throw new NullPointerException("null southwest or northeast");
        }
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360.0;
        }
        // LatLng wraps a longitude past 180 back into range
        return new LatLng(lat, (west + east) / 2.0);
    }

    private static boolean containsLongitude(double west, double east, double lng) {
        if (west <= east) {
            return west <= lng && lng <= east;
        }
        return west <= lng || lng <= east;
    }

    /** Degrees eastward from the first longitude to the second, in [0, 360). */
    private static double eastwardSpan(double from, double to) {
        return ((to - from) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Grows the smallest rectangle that holds every included point. */
    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!containsLongitude(mWest, mEast, lng)) {
                // Grow on the side that adds fewer degrees.
                if (eastwardSpan(lng, mWest) < eastwardSpan(mEast, lng)) {
                    mWest = lng;
                } else {
                    mEast = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
