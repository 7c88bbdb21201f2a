/*
 * Offers a beacon-monitoring entry point in which every operation is inert. The static setup
 * methods and completeFindBeaconsRequest return at once. The four region and beacon methods each
 * show the same "Configuration error" message through ErrorsHandler.showError and do no scanning.
 * No call order is required.
 */
package com.eldarix.ae.estimote;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.eldarix.ae.helpers.ErrorsHandler;

public class EstimoteHelper {
	
	private EstimoteHelper() {
	}

	/**
	 * Builds a new object on every call rather than returning a shared one; instances hold no
	 * fields.
	 */
	public static EstimoteHelper getInstance(){
		return new EstimoteHelper();
	}

	public static void initialize(Context context, String appId, String token) {
		return;
	}

	public static void enableDebugLogging() {
		return;		
	}

	public static void registerBeaconManager(Context context) {
		return;
	}

	public void startMonitoringForRegion(Activity context, LocationRegion region) {
		ErrorsHandler.showError("Configuration error", "Estimote is not enabled for this project",false);
	}

	public void findBeaconsWithRegion(Activity activity, LocationRegion region, IBeaconListener beaconListener) {
		ErrorsHandler.showError("Configuration error", "Estimote is not enabled for this project",false);
	}

	public void stopAllRegions() {
		ErrorsHandler.showError("Configuration error", "Estimote is not enabled for this project",false);
	}

	public void stopRegion(String beaconId) {
		ErrorsHandler.showError("Configuration error", "Estimote is not enabled for this project",false);
	}
	
	public void completeFindBeaconsRequest(boolean standalone, Location currentLocation) {
		return;
	}
}
