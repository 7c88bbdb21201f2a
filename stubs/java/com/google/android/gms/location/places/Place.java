// Stand-in for Google Places' com.google.android.gms.location.places.Place (play-services-places, the
// pre-2019 API): a place picked by the user. Here places come from the stand-in's place list (see
// internal/PlacesData).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {

    int TYPE_ESTABLISHMENT = 34;
    int TYPE_ADMINISTRATIVE_AREA_LEVEL_1 = 1001;
    int TYPE_COUNTRY = 1005;
    int TYPE_LOCALITY = 1009;
    int TYPE_POLITICAL = 1012;
    int TYPE_POINT_OF_INTEREST = 1013;
    int TYPE_POSTAL_CODE = 1015;
    int TYPE_ROUTE = 1020;
    int TYPE_STREET_ADDRESS = 1021;

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    List<Integer> getPlaceTypes();
}
