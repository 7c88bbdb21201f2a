// Stand-in for Stripe's com.stripe.android.EphemeralKeyProvider (stripe-android): the app's fetcher of a
// Stripe ephemeral key from its own backend (written by the app: payment.AppEphemeralKeyProvider).
package com.stripe.android;

public interface EphemeralKeyProvider {

    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
