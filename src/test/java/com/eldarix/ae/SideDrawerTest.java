/*
 * Each test launches the app on the stub phone, works the side drawer through taps, and then
 * checks what the screen shows, which fragment is current, what the stub server received, what was
 * stored in preferences and what the "aetrace" log holds. Because a tap can return while the
 * drawer still slides, drawerOpen polls until the drawer rests fully open or fully closed before
 * its state is read. One test adds menu items to the live application settings and rebuilds the
 * drawer from them.
 */
package com.eldarix.ae;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageView;

import com.eldarix.ae.fragments.FragmentWebController;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.MenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side drawer: its items from the config's main menu, send log, the sound switch, and a drawer drawn as a page. */
public class SideDrawerTest extends AppTest {

    /** Open once it has settled: on a busy machine a step may end while the drawer still slides. */
    private boolean drawerOpen() {
        final DrawerLayout layout = (DrawerLayout) phone.activity().findViewById(R.id.drawer_layout);
        final android.view.View drawer = phone.activity().findViewById(R.id.rlayDrawer);
        // Polls for up to 10 seconds; a drawer caught mid-slide fails the condition, so the wait
        // goes on.
        phone.until("the drawer to settle", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                boolean open = layout.isDrawerOpen(Gravity.START);
                // Left edge at 0 means it is fully slid in, and the layout must then report it
                // open; otherwise only a right edge at 0, fully off-screen, with the layout
                // reporting it closed, counts as settled. A drawer at left -120 and right 200 is
                // neither, so the condition is false.
                return drawer.getLeft() == 0 ? open : drawer.getRight() == 0 && !open;
            }
        });
        // The state is read again once settled, so it is no longer a value sampled during the
        // slide.
        return layout.isDrawerOpen(Gravity.START);
    }

    @Test
    public void drawerItemsOpenTheStartPageABranchsActionListAndAWebPage() {
        launchToMain();
        phone.drawer();
        // phone.describe() as the message puts a dump of the screen into any failure.
        assertTrue(phone.describe(), phone.shows("Home") && phone.shows("Help") && phone.shows("Send log") && phone.shows("Log out"));

        phone.tap("Guide");
        assertFalse(drawerOpen());
        // The missing "Tips" shows that the start page was left, not just the drawer closed.
        assertTrue(phone.describe(), phone.shows("Side menu page") && !phone.shows("Tips"));

        // the bar's drawer icon (the platform's home view) opens it too
        phone.tap("@home").tap("Help");
        assertTrue(((ActivityMain) phone.activity()).getCurrentFragment() instanceof FragmentWebController);
        assertTrue(phone.describe(), phone.shows("Tap a branch on the start page to open it"));

        phone.drawer().tap("Home");
        assertTrue(phone.describe(), phone.shows("Tips"));
    }

    @Test
    public void sendLogUploadsTheLogAndSaysSo() {
        launchToMain();
        phone.drawer().tap("Send log");
        // Holds only once a dialog is up with the success text, not on the first dialog to appear.
        phone.until("the answer", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.showingDialog() != null && p.shows("Log file sent successfully!");
            }
        });
        List<String> uploads = server.calls("variable/uploadfile");
        assertEquals(1, uploads.size());
        // The single upload must carry the error-log flag.
        assertTrue(uploads.get(0), uploads.get(0).contains("\"errorlog\":\"1\""));
    }

    @Test
    public void theSoundSwitchIsStoredAndSilencesTheBranchSound() {
        // Records every data source the shadow media player is asked about; an empty list at the
        // end means no sound was prepared.
        final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        launchToMain();
        phone.drawer().tap("@imgSound");
        // The default true means a false result can only come from a stored value.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ae_local_settings", 0)
                .getBoolean("sound_enabled", true));
        ImageView speaker = (ImageView) phone.find("@imgSound");
        assertEquals(R.drawable.ic_volume_off_black_36dp, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        phone.back();
        assertFalse(drawerOpen());
        phone.tap("Tips");
        assertTrue(phone.describe(), phone.shows("Tip of the day"));
        // Opening Tips would otherwise prepare the branch's sound.
        assertEquals(0, played.size());
    }

    @Test
    public void aDrawerItemTheAppDoesNotKnowOnlyReportsUnknownAction() {
        launchToMain();
        // entries as a server's side menu might send them: an action the app lacks, a branch it lacks
        AppData.getApplicationSettings().getMenu().getItems().add(new MenuItem("menu_beta", "", "i14-beta", "", ""));
        AppData.getApplicationSettings().getMenu().getItems().add(new MenuItem("menu_gone", "", "branch", "", "no-such-branch"));
        ((ActivityMain) phone.activity()).updateSliderMenu();

        phone.drawer();
        assertTrue(phone.describe(), phone.shows("menu_beta"));
        assertFalse("an item of an unknown branch is hidden", phone.shows("menu_gone"));

        phone.tap("menu_beta");
        assertFalse(drawerOpen());
        assertTrue(phone.describe(), phone.shows("Tips"));
        // The |= keeps reported true once any entry matches exactly.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            reported |= item.msg.equals("Unknown action:Action:i14-beta");
        }
        assertTrue(reported);
    }

    @Test
    public void aSideMenuPageRunsItsTapsOnTheShownScreenAndCloses() {
        launchToMain();
        phone.tap("Guide").tap("Side menu page").drawer();
        // On a screen with a side menu page, the page replaces the drawer's plain list.
        assertTrue(phone.describe(), phone.shows("Shortcuts") && !phone.shows("Send log"));
        // Counting the texts catches the page being drawn twice.
        int copies = 0;
        for (String text : phone.texts()) {
            copies += text.equals("Shortcuts") ? 1 : 0;
        }
        assertEquals("one side menu page", 1, copies);

        phone.tap("Open the top menu page");
        assertFalse(drawerOpen());
        assertTrue(phone.describe(), phone.shows("This page has a menu at the top right"));
        // a screen without a side menu page has the plain list again
        phone.drawer();
        assertTrue(phone.describe(), phone.shows("Send log") && !phone.shows("Shortcuts"));
    }
}
