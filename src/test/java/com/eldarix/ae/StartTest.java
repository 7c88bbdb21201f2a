package com.eldarix.ae;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, returning launch, offline start, and the no-internet dialog. */
public class StartTest extends AppTest {

    @Test
    public void firstLaunchCreatesAUserAndShowsTheBranches() {
        launchToMain();
        assertEquals(1, server.calls("users/createuser").size());
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips"));
    }

    @Test
    public void withoutNetworkTheNoInternetDialogRetriesOnceTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        phone.launch();
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("No internet"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        phone.tap("Retry").until("the main screen", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.activity() instanceof ActivityMain && p.shows("About you");
            }
        });
    }
}
