package com.eldarix.ae;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.eldarix.ae.helpers.DotMenuAudioPlayer;
import com.eldarix.ae.models.AppData;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs that come from outside the app's own screens or run beside them, on the shared data: pushes (OneSignal and
 * GCM), links from other apps, the points in the top bar, the top menu's audio player, the analytics stand-ins and
 * the home-screen shortcut.
 */
@Config(shadows = BackgroundJobsTest.PushPath.class, instrumentedPackages = "com.eldarix.ae.CustomApplication")
public class BackgroundJobsTest extends AppTest {

    /**
     * The push path the app is built with: with a OneSignal app id (as clientconfig's build has it), or without one
     * (GCM). A shadow of an Application extends ShadowApplication.
     */
    @Implements(CustomApplication.class)
    public static class PushPath extends ShadowApplication {
        static boolean sOneSignal = true;

        @Implementation
        protected static boolean hasOneSignalAppId() {
            return sOneSignal;
        }
    }

    /** A OneSignal message: its commands open "Opened by a push". */
    private static final String ONESIGNAL_PUSH = "{\"title\":\"News\",\"alert\":\"Something new\",\"custom\":{\"i\":\"i21-n1\","
            + "\"a\":{\"onopen\":[{\"id\":\"i21-p\",\"action\":\"open-action\",\"action_config\":\"i21-pushed\"}]}}}";

    /** A GCM message as the server sends it: title, message, and the commands as (escaped) JSON text. */
    private static final String GCM_PUSH = "{\"title\":\"News\",\"message\":\"Something new\",\"parameters\":"
            + "\"{\\\"onreceive_foreground\\\":[{\\\"id\\\":\\\"i21-f\\\",\\\"action\\\":\\\"open-action\\\",\\\"action_config\\\":\\\"i21-pushed\\\"}],"
            + "\\\"onopen\\\":[{\\\"id\\\":\\\"i21-o\\\",\\\"action\\\":\\\"open-action\\\",\\\"action_config\\\":\\\"i21-pushed\\\"}]}\"}";

    private static final Phone.Condition SHOWS_THE_PUSHED_SCREEN = new Phone.Condition() {
        @Override
        public boolean holds(Phone p) {
            return p.activity() instanceof ActivityMain && p.find("@tvSubject") != null
                    && "Opened by a push".equals(Phone.textOf(p.find("@tvSubject")));
        }
    };

    @Before
    public void builtWithOneSignal() {
        PushPath.sOneSignal = true;
        // the tracker as a new process has it (none yet)
        ReflectionHelpers.setStaticField(CustomApplication.class, "tracker", null);
    }

    /** A server of its own for each test: the calls it counts are the test's. */
    @After
    public void stopTheServer() {
        server.stop();
        server = null;
    }

    @Test
    public void oneSignalPushIdsThenAForegroundPushRunsAtOnceAndAnOpenedNotificationOnceTheMainScreenShows() {
        launchToMain().until("the push ids sent", 10000, calls("users/activatepush", 1));
        assertEquals(1, server.calls("users/activatepush").size());
        String activate = server.calls("users/activatepush").get(0);
        assertTrue(activate, activate.contains("\"device\":\"android_onesignal\"")
                && activate.contains("\"pushid\":\"onesignal-") && activate.contains("\"onesignal_deviceid\":\""));

        phone.push(ONESIGNAL_PUSH).until("the pushed screen", 10000, SHOWS_THE_PUSHED_SCREEN);
        // in focus, OneSignal shows nothing itself
        assertTrue(phone.notifications().toString(), phone.notifications().isEmpty());

        phone.close().push(ONESIGNAL_PUSH);
        assertEquals("[News - Something new]", phone.notifications().toString());
        phone.openNotification("Something new").until("the pushed screen", 30000, SHOWS_THE_PUSHED_SCREEN);
        assertTrue(phone.notifications().isEmpty());
        assertNull(CustomApplication.pushParameters);
        // once only: the start page is not covered again when the user goes back to it
        phone.back();
        assertTrue(phone.describe(), phone.find("@lvHome") != null && phone.find("@tvSubject") == null);
    }

    /**
     * Without a OneSignal app id and with a GCM sender id as clientconfig's pushkey: the GCM registration id goes to
     * the server; GcmBroadcastReceiver hands a message to GcmIntentService, which runs its onreceive_foreground
     * commands at once while the app is shown, and otherwise posts a notification that opens ActivityInit with it.
     */
    @Test
    public void gcmRegistersThenRunsAForegroundPushAtOnceAndOpensABackgroundOneFromItsNotification() {
        PushPath.sOneSignal = false;
        ReflectionHelpers.setField(AppData.getServerConfig(RuntimeEnvironment.getApplication()), "pushkey", "i21-sender");
        launchToMain().until("the registration id sent", 10000, calls("users/activatepush", 1));
        assertEquals(1, server.calls("users/activatepush").size());
        String activate = server.calls("users/activatepush").get(0);
        assertTrue(activate, activate.contains("\"pushid\":\"gcm-") && activate.contains("\"device\":\"android\"")
                && !activate.contains("onesignal_deviceid"));

        phone.push(GCM_PUSH).until("the pushed screen", 10000, SHOWS_THE_PUSHED_SCREEN);
        assertTrue(phone.notifications().toString(), phone.notifications().isEmpty());

        phone.close().push(GCM_PUSH);
        assertEquals("[News - Something new]", phone.notifications().toString());
        phone.openNotification("Something new").until("the pushed screen", 30000, SHOWS_THE_PUSHED_SCREEN);
    }

    /** Links tapped in another app (proficienttrader://open|complete?action_id=...[&menuid=...]) into ActivityInit. */
    @Test
    public void linksOpenAnActionWithItsMenuIdCompleteItAndWithoutActionIdAreADeeplinkError() {
        tapLink("proficienttrader://open?action_id=i21-linked&menuid=i21-link-submit")
                .until("the page the link sent", 30000, new Phone.Condition() {
                    @Override
                    public boolean holds(Phone p) {
                        return p.activity() instanceof ActivityMain && p.shows("The link sent this page");
                    }
                });
        List<String> refreshes = server.calls("actions/refreshaction");
        assertEquals(1, refreshes.size());
        assertTrue(refreshes.get(0), refreshes.get(0).contains("menuid=i21-link-submit"));
        assertNull(CustomApplication.deepLinkUrl);
        // the page on screen again, without menuid: it stays, nothing more is sent
        tapLink("proficienttrader://open?action_id=i21-linked");
        assertTrue(phone.describe(), phone.shows("The link sent this page"));
        assertEquals(1, server.calls("actions/refreshaction").size());

        tapLink("proficienttrader://complete?action_id=i21-linked")
                .until("the completion", 30000, calls("actions/completeaction", 1));
        String completion = server.calls("actions/completeaction").get(0);
        assertTrue(completion, completion.contains(
                "actionid=" + AppData.findActionWithId("i21-linked").getPlayActionId() + ","));
        // the action has tomenu: its branch's action list again, with the points the action gave
        phone.until("the action list", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null && p.shows("A bonus")
                        && "3".equals(Phone.textOf(p.find("@tvPrimaryPoints")));
            }
        });

        // the harmless mistake: logged, and the app stays where it was
        ShadowLog.clear();
        tapLink("proficienttrader://open?menuid=i21-link-submit");
        assertTrue(ShadowLog.getLogsForTag("aetrace").toString(), logged(
                "Deeplink error:action_id is missing (proficienttrader://open?menuid=i21-link-submit)"));
        assertNull(CustomApplication.deepLinkUrl);
        assertTrue(phone.describe(), phone.activity() instanceof ActivityMain && phone.find("@lvHome") != null
                && phone.shows("A bonus"));
        assertEquals(1, server.calls("actions/refreshaction").size());
    }

    @Test
    public void theTopBarShowsThePointsOfCompletionsAndOfTheServerAndABranchsBackwardCounter() {
        launchToMain();
        assertNull("no points yet: none shown", phone.find("@tvPrimaryPoints"));

        phone.tap("Background jobs").tap("A reward").tap("Collect").until("the points", 20000, points("10", "2"));
        assertNotNull(((ImageView) phone.find("@imgPrimaryPoints")).getDrawable());
        assertNotNull(((ImageView) phone.find("@imgBonusPoints")).getDrawable());

        // the server adds 7 points for a page's button; the app hears of them from points/getuserpoints
        phone.waitFor(1000).tap("A bonus").tap("Claim the bonus").until("the bonus", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("The bonus is yours");
            }
        });
        int asked = server.calls("points/getuserpoints").size();
        phone.back().until("the points asked for", 10000, calls("points/getuserpoints", asked + 1));
        phone.tap("Opened by a push").until("the new points", 10000, points("17", "2"));

        // a branch that counts backwards shows its counter instead; a wrong answer takes one
        phone.back().back().tap("Three lives").until("the question", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Eight");
            }
        });
        assertEquals("3", backwardCounter());
        assertNotNull(((ImageView) phone.find("@imgBackwardPoints")).getDrawable());
        assertNull(phone.find("@tvPrimaryPoints"));
        phone.tap("Six").until("the start page", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null;
            }
        });
        phone.tap("Three lives");
        assertEquals("2", backwardCounter());
    }

    /**
     * The audio player in the top menu of an action with audio (a 20 s MP3 asset, looping): play and pause, seek,
     * volume; it keeps playing (its time moving) from the action's first screen to its second, and stops when another
     * screen shows.
     */
    @Test
    public void playPauseSeekAndVolumeAndTheMusicGoesOnAcrossTheScreensOfTheAction() {
        launchToMain().tap("Background jobs").waitFor(2000).tap("Numbers with music").tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("Evening tune"));
        DotMenuAudioPlayer player = ActivityMain.getInstance().getDotMenu().getAudioPlayer();
        assertFalse(player.isPlaying());

        phone.tap("@imgPlay");
        assertTrue(player.isPlaying());
        // the music starts at the volume that the bar shows
        assertEquals(((SeekBar) phone.find("@sbVolume")).getProgress() / 100f,
                shadowOf(mediaPlayer(player)).getLeftVolume(), 0.001f);
        phone.tap("@imgPlay");
        assertFalse(player.isPlaying());

        // the middle of the progress bar: 10 s of 20
        phone.tap("@sbProgress");
        assertEquals(10000, mediaPlayer(player).getCurrentPosition());
        assertEquals("0:10", Phone.textOf(phone.find("@tvStartTime")));

        phone.swipe("@sbVolume", "right");
        int volume = ((SeekBar) phone.find("@sbVolume")).getProgress();
        assertTrue(String.valueOf(volume), volume > 80);
        assertEquals(volume / 100f, shadowOf(mediaPlayer(player)).getLeftVolume(), 0.001f);

        // playing, the user goes on from the numbers to the pad: the same player goes on
        phone.tap("@imgPlay").tap("@menuButton").tap("Continue").until("the pad", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Type the numbers");
            }
        });
        assertSame(player, ActivityMain.getInstance().getDotMenu().getAudioPlayer());
        assertTrue(player.isPlaying());
        // and its time moves on with the music
        final String time = Phone.textOf(phone.tap("@menuButton").find("@tvStartTime"));
        phone.until("the time moving", 5000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return !time.equals(Phone.textOf(p.find("@tvStartTime")));
            }
        });

        // another screen: the music stops
        phone.back().until("the action list", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Numbers with music") && p.find("@lvHome") != null;
            }
        });
        assertFalse(player.isPlaying());
    }

    /**
     * The analytics stand-ins get the keys of the data's config (Flurry's session, Facebook's activation, Google
     * Analytics' screen views), and with clientconfig's addShortcut "1" the first start pins one shortcut.
     */
    @Test
    public void theAnalyticsGetTheSessionTheActivationAndTheScreensAndTheFirstStartPinsTheShortcut() throws Exception {
        withShortcut();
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

        List<ShortcutInfo> pinned = shortcuts().getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Proficient Trader", pinned.get(0).getShortLabel().toString());
        assertEquals(ActivityInit.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // the next start pins none again
        phone.close();
        startServerAndPhone();
        withShortcut();
        launchToMain();
        assertEquals(1, shortcuts().getPinnedShortcuts().size());
    }

    private static void withShortcut() {
        ReflectionHelpers.setField(AppData.getServerConfig(RuntimeEnvironment.getApplication()), "addShortcut", "1");
    }

    private static ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    private Phone tapLink(String uri) {
        return phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static Phone.Condition calls(final String path, final int atLeast) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls(path).size() >= atLeast;
            }
        };
    }

    private String backwardCounter() {
        TextSwitcher counter = (TextSwitcher) phone.find("@tsBackwardPoints");
        assertNotNull(phone.describe(), counter);
        return ((TextView) counter.getCurrentView()).getText().toString();
    }

    private static Phone.Condition points(final String primary, final String secondary) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@tvPrimaryPoints") != null && primary.equals(Phone.textOf(p.find("@tvPrimaryPoints")))
                        && p.find("@tvBonusPoints") != null && secondary.equals(Phone.textOf(p.find("@tvBonusPoints")));
            }
        };
    }

    private static MediaPlayer mediaPlayer(DotMenuAudioPlayer player) {
        return ReflectionHelpers.getField(player, "mMediaPlayer");
    }
}
