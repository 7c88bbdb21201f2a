// Stand-in for Stripe's com.stripe.android.EphemeralKeyUpdateListener (stripe-android): hears the ephemeral
// key an EphemeralKeyProvider fetched from the app's backend, or why it could not.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {

    /** The key's raw JSON as the backend sent it. */
    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
