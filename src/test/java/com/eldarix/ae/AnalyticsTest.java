package com.eldarix.ae;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The analytics stand-ins as the app calls them, and the home-screen shortcut of clientconfig's addShortcut. */
public class AnalyticsTest extends AppTest {

    @Test
    public void theAnalyticsOfTheConfigGetTheSessionTheActivationAndTheScreens() {
        launchToMain().tap("Tips").until("the tip", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Tip of the day");
            }
        });
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("local-flurry-key", ReflectionHelpers.getStaticField(FlurryAgent.class, "sApiKey"));
        List<String> activations = ReflectionHelpers.callStaticMethod(AppEventsLogger.class, "getActivations");
        assertTrue(activations.toString(), activations.contains("com.eldarix.ae app id 100000000000001"));

        List<Map<String, String>> hits = ReflectionHelpers.callInstanceMethod(
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()), "getQueuedHits");
        assertTrue(hits.toString(), hits.size() >= 2 && "UA-0000021-1".equals(hits.get(0).get("&tid")));
        boolean tipScreen = false;
        for (Map<String, String> hit : hits) {
            tipScreen |= "Tips:Tip of the day".equals(hit.get("&cd")) && "screenview".equals(hit.get("&t"));
        }
        assertTrue(hits.toString(), tipScreen);
    }

    /** clientconfig.json's addShortcut is "1". */
    @Test
    public void theFirstStartPinsOneShortcutThatStartsTheApp() throws Exception {
        launchToMain();
        List<ShortcutInfo> pinned = shortcuts().getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Proficient Trader", pinned.get(0).getShortLabel().toString());
        assertEquals(ActivityInit.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        phone.close();
        startServerAndPhone();
        launchToMain();
        assertEquals(1, shortcuts().getPinnedShortcuts().size());
    }

    private static ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }
}
