package com.eldarix.ae.payment;

import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.RestClient;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import org.json.JSONObject;

/**
 * Supplies Stripe's customer session with ephemeral keys, which the backend creates for the given
 * action (RestClient.getEphemeralKey, /integrations/stripeephemeral).
 */
public class AppEphemeralKeyProvider implements EphemeralKeyProvider {

    /**
     * Query of one key request.
     */
    public static class EphemeralKeyFlags {
        public String actionId;
        public String apiVersion;
    }

    private final String mActionId;

    public AppEphemeralKeyProvider(String actionId) {
        mActionId = actionId;
    }

    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {
        EphemeralKeyFlags flags = new EphemeralKeyFlags();
        flags.actionId = mActionId;
        flags.apiVersion = apiVersion;

        new RestClient().getEphemeralKey(flags, new RestClient.ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // the key object as the server returned it
                keyUpdateListener.onKeyUpdate(response.toString());
            }

            @Override
            public void onFailure() {
                Logger.e("aetrace", "ephemeral key request failed for action: " + mActionId);
                // the request reports no status, so 0 stands for "no response code"
                keyUpdateListener.onKeyUpdateFailure(0, "Unable to get the ephemeral key");
            }
        });
    }
}
