/*
 * Static Braintree entry points that handle nothing: handleActivityResult always returns false,
 * and buyProduct only reports a configuration error through ErrorsHandler, without starting a
 * purchase.
 */
package com.eldarix.ae.braintree;

import android.app.Activity;
import android.content.Intent;

import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.models.MainMenuItem;

public class BraintreeHelper {

	
	public static boolean handleActivityResult(int requestCode, int resultCode, final Intent data, FragmentMain ctx){
		return false;
	}

	public static void buyProduct(final Activity context, final MainMenuItem menuAction){
		ErrorsHandler.showError("Configuration error", "Braintree is not enabled for this project", false);
	}

}
