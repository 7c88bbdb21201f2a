// Part of the stand-in for the Facebook SDK (facebook-core): the CallbackManager, keeping one callback per
// request code.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
