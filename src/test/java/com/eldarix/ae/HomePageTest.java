/*
 * Drives the app on the stub phone against the stub server: each test launches to the main page,
 * taps, swipes or goes back, then checks what the screen shows and which calls the server recorded
 * for a method path. For the sound check, the media info hook of Robolectric's ShadowMediaPlayer
 * is replaced so that every data source the player is given is recorded. The recorded source is
 * then compared with a file under the app's storage directory.
 */
package com.eldarix.ae;

import android.net.Uri;
import android.widget.ListView;

import com.eldarix.ae.fragments.FragmentWebController;
import com.eldarix.ae.helpers.FitToWidthImageView;
import com.eldarix.ae.helpers.GlobalHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home page (its branch cells, opening a branch, pull to refresh, points on resume) and an action-list branch. */
public class HomePageTest extends AppTest {

    /** The media the phone's player was given, in order. */
    private final List<DataSource> mPlayed = new ArrayList<>();

    /**
     * Each data source the shadow player is set up with is appended to mPlayed and answered with a
     * default MediaInfo. It must be installed before launch, as the test below does, or sounds
     * played earlier go unseen.
     */
    private void recordMediaPlayed() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mPlayed.add(source);
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
    }

    /**
     * Builds the source for a file stored under GlobalHelper.getStorageDir(), e.g.
     * "open_branch.mp3" becomes that directory + "/open_branch.mp3", to compare with what the
     * player was given.
     */
    static DataSource storedAsset(String name) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(GlobalHelper.getStorageDir() + "/" + name));
    }

    @Test
    public void tappingABranchActivatesItPlaysItsSoundAndOpensItsFirstAction() {
        recordMediaPlayed();
        launchToMain();
        ListView cells = (ListView) phone.find("@lvHome");
        // The first row's imgBranch must be a FitToWidthImageView, which in the layouts is the
        // image cell (cell_home_image) and not the plain ImageView of cell_home_branch.
        assertTrue("an image cell first", cells.getChildAt(0).findViewById(R.id.imgBranch) instanceof FitToWidthImageView);
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips"));

        phone.tap("Tips");
        assertTrue(phone.describe(), phone.shows("Tip of the day"));
        assertTrue(server.calls("branches/activatebranch").get(0).contains("branchid=tips"));
        // Exactly one source: nothing reached the player during launch, and the tap played one
        // sound.
        assertEquals(1, mPlayed.size());
        assertEquals(storedAsset("open_branch.mp3"), mPlayed.get(0));
    }

    @Test
    public void pullToRefreshListsTheBranchesAndTheHomePageFetchesPointsOnResume() {
        launchToMain();
        phone.swipe("@lvHome", "down");
        // The swipe makes one listbranches call, and it asks for the side menu too.
        assertTrue(server.calls("branches/listbranches").size() == 1
                && server.calls("branches/listbranches").get(0).contains("getsidemenu=1"));

        phone.tap("Tips");
        // Counted after opening Tips, so only a points call made once back() returns to the home
        // page can pass the wait below.
        final int before = server.calls("points/getuserpoints").size();
        phone.back();
        assertTrue(phone.describe(), phone.shows("About you"));
        phone.until("the points call", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("points/getuserpoints").size() > before;
            }
        });
    }

    @Test
    public void aUrlBranchOpensItsPageInTheWebView() {
        launchToMain();
        phone.tap("Website");
        assertTrue(((ActivityMain) phone.activity()).getCurrentFragment() instanceof FragmentWebController);
        assertTrue(phone.describe(), phone.shows("News and courses for traders"));
        // A URL branch opens its page without activating the branch on the server.
        assertEquals(0, server.calls("branches/activatebranch").size());
    }

    @Test
    public void anActionListBranchListsItsActionsAndOpensTheOneTapped() {
        launchToMain();
        phone.tap("Guide");
        assertTrue(phone.describe(), phone.shows("Top menu") && phone.shows("Side menu page") && phone.shows("No way back"));
        // The home page's cells are gone while the action list shows.
        assertFalse(phone.shows("Tips"));

        phone.tap("Share");
        assertTrue(phone.describe(), phone.shows("The menu of this page has one entry"));
        phone.back();
        assertTrue(phone.describe(), phone.shows("Side menu page") && !phone.shows("Tips"));
        // The first back returns from the action to the list, this one from the list to the home
        // page.
        phone.back();
        assertTrue(phone.describe(), phone.shows("Tips"));
    }
}
