/*
 * Offers the ad entry points as static methods, but none of them acts: the view factories and
 * getAdvertisingIdentifier return null, both showInterstitialAndWait overloads return false, and
 * the remaining methods have empty bodies.
 */
package com.eldarix.ae.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.eldarix.ae.models.ActionItem;

public class AdsHelper{

	public static void setupInterstitial(final Activity activity) {
	}




	/**
	 * Returns null for every input, so any caller must handle a missing ad view.
	 */
	public static View createAdsView(View contentView){
		return null;
	}

	public static View createAdsView(Activity contentView){
		return null;
	}


	public static void destroyView(View activity){

	}

	public static View createAdView(final Activity activity, String ads_id,
									 String ads_size) {
		return null;
	}

	public static void pauseAdColony(){

	}
	
	public static void resumeAdColony(Activity activity){

	}

	/**
	 * Returns false for any type, and it shows nothing.
	 */
	public static boolean showInterstitialAndWait(Activity activity, String type) {
		return false;
	}

	public static boolean showInterstitialAndWait(Activity activity, ActionItem action) { return false; }

	public static String getAdvertisingIdentifier(Context ctx) {
		return null;
	}
}
