// Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-core): hands the activity results
// of SDK requests to the callbacks registered for their request codes.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** True when the result belonged to an SDK request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
