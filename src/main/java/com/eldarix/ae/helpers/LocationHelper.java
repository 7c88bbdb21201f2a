package com.eldarix.ae.helpers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Geographic helpers for the place search.
 */
public class LocationHelper {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009.0;

    /**
     * The square that encloses a circle of radiusInMeters around center: its corners lie
     * radius * sqrt(2) away, to the south-west and to the north-east.
     */
    public static LatLngBounds toBounds(LatLng center, double radiusInMeters) {
        double distanceFromCenterToCorner = radiusInMeters * Math.sqrt(2.0);
        LatLng southwest = offset(center, distanceFromCenterToCorner, 225.0);
        LatLng northeast = offset(center, distanceFromCenterToCorner, 45.0);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * The point reached by going distance metres from start along a great circle with the
     * given heading (degrees clockwise from north).
     */
    private static LatLng offset(LatLng start, double distance, double heading) {
        double angularDistance = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double lat1 = Math.toRadians(start.latitude);
        double lng1 = Math.toRadians(start.longitude);

        double sinLat2 = Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing);
        double lat2 = Math.asin(sinLat2);
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * sinLat2);

        // keep the longitude within -180..180
        double lngDegrees = Math.toDegrees(lng2);
        lngDegrees = ((lngDegrees + 540.0) % 360.0) - 180.0;

        return new LatLng(Math.toDegrees(lat2), lngDegrees);
    }
}
