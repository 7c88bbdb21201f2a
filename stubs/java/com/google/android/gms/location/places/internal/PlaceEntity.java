// Part of the stand-in for Google Places (play-services-places): one place of the stand-in's place list.
package com.google.android.gms.location.places.internal;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one place's id, name, address, country, coordinates and type codes in final fields; the
 * constructor copies the type list, and getPlaceTypes returns a read-only view of it.
 */
public final class PlaceEntity implements Place, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final String mCountry;
    private final LatLng mLatLng;
    private final ArrayList<Integer> mPlaceTypes;

    PlaceEntity(String id, String name, String address, String country, LatLng latLng, List<Integer> placeTypes) {
        mId = id;
        mName = name;
        mAddress = address;
        mCountry = country;
        mLatLng = latLng;
        mPlaceTypes = new ArrayList<Integer>(placeTypes);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public CharSequence getName() {
        return mName;
    }

    @Override
    public CharSequence getAddress() {
        return mAddress;
    }

    @Override
    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public List<Integer> getPlaceTypes() {
        return Collections.unmodifiableList(mPlaceTypes);
    }

    /** ISO 3166-1 alpha-2 code of the place's country. */
    String getCountry() {
        return mCountry;
    }

    @Override
    public String toString() {
        return "Place{id=" + mId + ", name=" + mName + ", address=" + mAddress + ", latLng=" + mLatLng
                + ", types=" + mPlaceTypes + "}";
    }
}
