/*
 * Reports a configuration error through ErrorsHandler only when both the dev key and the project
 * number are non-empty; otherwise setup does nothing.
 */
package com.eldarix.ae.appsflyer;

import android.text.TextUtils;

import com.eldarix.ae.helpers.ErrorsHandler;

public class AppsFlyerHelper {
	
	public static void setup(String appsflyerDevKey,String googleProjectNumber) {

		boolean valid = !TextUtils.isEmpty(appsflyerDevKey) && !TextUtils.isEmpty(googleProjectNumber);
		if (valid) {
			ErrorsHandler.showError("Configuration error", "Appsflyer lib is not included", false);
		}
    }
}
