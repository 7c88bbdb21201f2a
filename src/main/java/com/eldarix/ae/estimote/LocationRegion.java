/*
 * Serializable read-only holder for a region given by beacon identifiers plus latitude, longitude
 * and a meters value, all stored as strings. Gson fills the three beacon fields from snake_case
 * JSON keys.
 */
package com.eldarix.ae.estimote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationRegion implements Serializable{

	@SerializedName("beacon_id")
	private String beaconId;
		
	@SerializedName("beacon_major")
	private String beaconMajor;

	@SerializedName("beacon_minor")
	private String beaconMinor;

	/**
	 * These have no annotation, so Gson matches them by their field names.
	 */
	private String lat;
	private String lon;
	private String meters;

	public String getBeaconId() {
		return beaconId;
	}

	public String getBeaconMajor() {
		return beaconMajor;
	}

	public String getBeaconMinor() {
		return beaconMinor;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getMeters() {
		return meters;
	}

}
