// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base).
// The real client connects to the device's Play services app, which is not here: this one connects at once
// (callbacks on the main thread), keeps the APIs and options it was built with, and, when auto-managed,
// follows its activity (connects on start, disconnects on stop and destroy).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final Map<Api<?>, Api.ApiOptions> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    /**
     * These listeners are stored but never called. Here connect always succeeds, so no listener
     * ever gets onConnectionFailed, unlike the library's client, which reports Play services
     * errors to them.
     */
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;
    private volatile boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new HashMap<Api<?>, Api.ApiOptions>(builder.mApis);
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean hasApi(Api<?> api) {
        return mApis.containsKey(api);
    }

    /** The options this client was given for the API (null when added without options). */
    @SuppressWarnings("unchecked")
    public <O extends Api.ApiOptions> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** Connects; every ConnectionCallbacks gets onConnected on the main thread. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // Connecting never reaches Play services: success is posted to the main looper, and each
        // callback gets onConnected with a null hint.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    // disconnect() came first
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    /**
     * Follows the activity through Application lifecycle callbacks matched by identity, rather
     * than through the fragment the library adds to the FragmentActivity.
     */
    private void autoManage(final Activity activity) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) {
                    connect();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    disconnect();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    disconnect();
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        // The activity is already running when a client is built for it.
        connect();
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Api.ApiOptions> mApis = new HashMap<Api<?>, Api.ApiOptions>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private FragmentActivity mAutoManageActivity;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            mApis.put(api, null);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            if (options == null) {
                throw new NullPointerException("Null options are not permitted for this Api");
            }
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /** The client connects now and follows the activity's start and stop from then on. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            if (listener != null) {
                mFailedListeners.add(listener);
            }
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            GoogleApiClient client = new GoogleApiClient(this);
            if (mAutoManageActivity != null) {
                client.autoManage(mAutoManageActivity);
            }
            return client;
        }
    }
}
