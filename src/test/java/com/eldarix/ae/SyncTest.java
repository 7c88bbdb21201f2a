/*
 * Tests that the app's offline request queue survives a restart and is sent in order, that asset
 * files are downloaded, reused and deleted according to the server's list and its checksum, and
 * that styles, menus and the chosen language follow what the server serves. Tests that need other
 * data stop the running stub server and start their own on the same port. When a test restarts
 * that server, it gives the new one the same temporary state directory. Static download flags of
 * AssetsManager are reset before each test. The helpers keep one order for a restart: close the
 * phone, stop the server, start the new server, then start the phone and launch.
 */
package com.eldarix.ae;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.eldarix.ae.helpers.AssetsFonts;
import com.eldarix.ae.helpers.AssetsManager;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.RestClientRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What the app keeps in step with the server, each test with a server of its own (changed data, or one that stops
 * answering): the offline queue; the asset files of apps/getappassetlist; the look (styles, menus, colours, fonts,
 * status bar) and the language.
 */
public class SyncTest extends AppTest {

    @After
    public void aServerOfItsOwnForEachTest() {
        // Stops whichever server the test left running, including one a test started in place of
        // the first; the field is then cleared so no stopped server stays referenced.
        server.stop();
        server = null;
    }

    // ---------------------------------------------------------------- the offline queue

    @Test
    public void callsMadeOfflineAreKeptAcrossARestartAndSentInOrderWhenTheConnectionIsBack() throws Exception {
        // The state directory lives under target and is handed to both servers of this test, the
        // one before the outage and the one after it.
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, new File("stubs/server/data"), state).start();
        launchToMain().tap("Quick quiz").tap("Start").until("the question", 10000, shows("Jupiter"));

        // the connection goes; the user hides an answer (2 points), answers, and reads on
        server.stop();
        // With the network off, three calls are queued in tap order: hiding an answer costs
        // points, answering completes the question action, and Next completes the fact action.
        phone.network(false).tap("@btnAccept").tap("Jupiter").until("the next action", 10000, shows("A fact"))
                .tap("Next").until("the last action", 10000, shows("The end of the quiz"));
        assertEquals("[/users/manipulatepoints, /actions/completeaction, /actions/completeaction]", queued());

        // the app is closed and started again, still without a connection: the queue is still there, and the
        // start page shows its spinner
        phone.close();
        // A new phone process starts; the same three queued paths afterwards show the queue was
        // stored, not just held in memory.
        startServerAndPhone();
        phone.network(false);
        launchToMain();
        assertEquals("[/users/manipulatepoints, /actions/completeaction, /actions/completeaction]", queued());
        phone.waitFor(500);
        // The start page's refresh indicator is expected to be running while the queue cannot be
        // sent.
        assertTrue(spinner().isRefreshing());
        // Queue index 0 is the points call, index 1 the question and index 2 the fact; their
        // action ids are kept to match against the server's log later.
        String question = AppData.getLocalSettings().getRequestQueue().get(1).getParams.get("actionid").getAsString();
        String fact = AppData.getLocalSettings().getRequestQueue().get(2).getParams.get("actionid").getAsString();

        // the connection is back: the queue goes out in order, before the branches are listed
        server = new StubServer(PORT, new File("stubs/server/data"), state).start();
        // Done only when the queue is empty and the indicator has stopped, so every queued call
        // has been sent and the page refresh has ended.
        phone.network(true).until("the queue sent", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return AppData.getLocalSettings().getRequestQueue().isEmpty() && !spinner().isRefreshing();
            }
        });
        List<String> calls = new ArrayList<String>();
        // With an empty filter every recorded call is taken; only points, action and branch calls
        // are kept, so unrelated calls cannot shift the indexes checked below.
        for (String call : server.calls("")) {
            if (call.startsWith("users/manipulatepoints") || call.startsWith("actions/") || call.startsWith("branches/")) {
                calls.add(call);
            }
        }
        // Expected order: the points call with -2 (the hidden answer), the question's completion
        // with answer 2, the fact's completion, then the branch listing, which proves the queue
        // went out first. The size check comes first so a short log fails the assertion rather
        // than throwing.
        assertTrue(calls.toString(), calls.size() >= 4 && calls.get(0).startsWith("users/manipulatepoints")
                && calls.get(0).contains("\"points\":\"-2\"") && calls.get(1).startsWith("actions/completeaction")
                && calls.get(1).contains("actionid=" + question + ",") && calls.get(1).contains("answer=2,")
                && calls.get(2).startsWith("actions/completeaction") && calls.get(2).contains("actionid=" + fact + ",")
                && calls.get(3).startsWith("branches/listbranches"));
        assertTrue(server.calls("actions/completeaction").get(0).contains("{}"));
    }

    /**
     * Joins the queued url paths in queue order as a List string, so a whole queue compares with
     * one literal.
     */
    private static String queued() {
        List<String> paths = new ArrayList<String>();
        for (RestClientRequest r : AppData.getLocalSettings().getRequestQueue()) {
            paths.add(r.urlPath);
        }
        return paths.toString();
    }

    private SwipeRefreshLayout spinner() {
        return (SwipeRefreshLayout) phone.find("@fragment_mainpage_swipe_refresh_layout");
    }

    /**
     * The parameter is final so the anonymous condition can read it; the condition holds once the
     * phone shows the text.
     */
    private static Phone.Condition shows(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        };
    }

    // ---------------------------------------------------------------- assets

    private static final File DATA = new File("stubs/server/data");

    /** The download state of a new process (the tests of this class share one). */
    @Before
    public void aNewProcess() {
        // Static fields keep their values from one test to the next, so both flags are set back to
        // true as a fresh process would have them; the deletion check in the first-launch test
        // depends on this.
        ReflectionHelpers.setStaticField(AssetsManager.class, "deleteUnusedAssets", true);
        ReflectionHelpers.setStaticField(AssetsManager.class, "assetNamesInJsonNeedsUpdate", true);
    }

    private static File storage() {
        // Passing null gives the root of the app's external files directory, which is where the
        // tests look for downloaded assets.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private void waitForTheBackgroundDownloads() {
        phone.until("the background downloads", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                // These two files are the last two of the nine downloads expected in the
                // first-launch test, so their presence is taken as the end of the background
                // downloads.
                return new File(storage(), "i21-card.png").isFile() && new File(storage(), "i21-tune.mp3").isFile();
            }
        });
    }

    @Test
    public void theFirstLaunchDownloadsThroughTheCdnZipFirstAndDeletesAnUnusedFile() throws Exception {
        server.stop();
        server = new StubServer(PORT, ChangedData.of("config_main.config.cdn_endpoint", "http://localhost/")).start();
        // left on the phone by an earlier install: a zip that no longer matches its md5, a file no layout uses
        storage().mkdirs();
        // A zip whose bytes are just "broken" cannot match its md5, so the app has to download it
        // again.
        Files.write(new File(storage(), "mainassets.zip").toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage(), "i21-old.png").toPath(), new byte[] {1, 2, 3});

        launchToMain();
        // priority 1 was there before the main screen: the zip unpacked, the points icon
        assertTrue(new File(storage(), "i21-zipped.png").isFile() && new File(storage(), "i21-star.png").isFile());
        waitForTheBackgroundDownloads();

        // Each entry reads "path host:port status". Only the first nine are compared; when there
        // are fewer, the list is shorter and the message shows it rather than the call throwing.
        List<String> files = server.files("");
        assertEquals(files.toString(), Arrays.asList(
                "files/zip/mainassets.zip localhost:" + PORT + " 200",
                "files/image/logo.png localhost:" + PORT + " 200",
                "files/image/i21-star.png localhost:" + PORT + " 200",
                "files/image/i21-gem.png localhost:" + PORT + " 200",
                "files/image/i21-heart.png localhost:" + PORT + " 200",
                "files/mp3/open_branch.mp3 localhost:" + PORT + " 200",
                "files/image/banner_welcome.png localhost:" + PORT + " 200",
                "files/mp3/i21-tune.mp3 localhost:" + PORT + " 200",
                "files/image/i21-card.png localhost:" + PORT + " 200"), files.subList(0, Math.min(9, files.size())));
        // The stored zip must equal the server's copy byte for byte, which shows the broken one
        // was replaced.
        assertArrayEquals(Files.readAllBytes(new File(DATA, "assets/zip/mainassets.zip").toPath()),
                Files.readAllBytes(new File(storage(), "mainassets.zip").toPath()));
        // The unused file must be deleted from storage and never requested from the server.
        assertFalse(new File(storage(), "i21-old.png").exists());
        assertTrue(server.files("i21-old.png").isEmpty());
    }

    @Test
    public void anUnreachableCdnFallsBackToTheOrigin() throws Exception {
        server.stop();
        server = new StubServer(PORT, ChangedData.of("config_main.config.cdn_endpoint", "http://127.0.0.2/")).start();
        launchToMain();
        waitForTheBackgroundDownloads();
        assertEquals(server.files("").toString(), server.files("").size(), server.files("127.0.0.1:" + PORT + " 200").size());
        assertTrue(new File(storage(), "logo.png").isFile() && new File(storage(), "i21-zipped.png").isFile());
    }

    @Test
    public void theListIsFetchedAgainOnlyWhenItsChecksumChanges() throws Exception {
        // The data directory is edited by this test further down.
        File data = ChangedData.of();
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, data, state).start();
        launchToMain();
        waitForTheBackgroundDownloads();
        assertEquals(1, server.calls("apps/getappassetlist").size());

        relaunchWith(data, state);
        assertTrue(server.calls("apps/getappassetlist").isEmpty());
        // Relaunching with an unchanged list fetches neither the list nor any file.
        assertTrue(server.files("").toString(), server.files("").isEmpty());

        // the operator adds a file of priority 1
        File list = new File(data, "assets.json");
        // Inserts a priority 1 entry just before the entry for i21-old.png; the literal must match
        // the file's exact spelling, or the list stays unchanged.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)
                .replace("{\"filename\": \"i21-old.png\"", "{\"filename\": \"i21-new.png\", \"type\": \"image\", \"prio\": 1},\n"
                        + "    {\"filename\": \"i21-old.png\"").getBytes(StandardCharsets.UTF_8));
        // The new entry's content is a copy of an existing image.
        Files.copy(new File(DATA, "assets/image/i21-gem.png").toPath(), new File(data, "assets/image/i21-new.png").toPath());
        relaunchWith(data, state);
        assertEquals(1, server.calls("apps/getappassetlist").size());
        // Only the added file is downloaded; files already on the phone are not fetched again.
        assertEquals("[files/image/i21-new.png 127.0.0.1:" + PORT + " 200]", server.files("").toString());
        assertTrue(new File(storage(), "i21-new.png").isFile());
    }

    /** The app is closed, the server serves the data now, and the user starts the app again. */
    private void relaunchWith(File data, File state) throws Exception {
        // The phone is closed before the server stops. The final pause gives background work after
        // the launch time to finish.
        phone.close();
        server.stop();
        server = new StubServer(PORT, data, state).start();
        startServerAndPhone();
        launchToMain();
        phone.waitFor(1000);
    }

    // ---------------------------------------------------------------- look and language

    private static final String SERIF_TEXT = "This text is set in the font that the style names.";

    @Test
    public void stylesAndMenusAreFetchedWhenTheirChecksumsChangeAndTheScreensFollowThem() throws Exception {
        File data = ChangedData.of();
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        restartServer(data, state);
        launchToMain();
        assertEquals(1, server.calls("apps/getappstyles").size());
        assertEquals(1, server.calls("menus/getappmenus").size());
        // main colours: the top bar and the status bar
        assertEquals(0xff1565c0, ((ColorDrawable) ReflectionHelpers.getField(phone.find("@action_bar_container"),
                "mBackground")).getColor());
        assertEquals(0xff0d47a1, phone.activity().getWindow().getStatusBarColor());

        phone.tap("Background jobs").tap("Look and language");
        TextView serif = (TextView) phone.need(SERIF_TEXT);
        // assertSame requires the TextView to use the very Typeface instance AssetsFonts returns
        // for the style's font name. The not-null check rules out both sides being null.
        assertSame(AssetsFonts.get("DejaVuSerif", RuntimeEnvironment.getApplication()), serif.getTypeface());
        assertNotNull(serif.getTypeface());
        assertEquals(0xff4e342e, serif.getCurrentTextColor());
        phone.tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("About colours") && !phone.shows("Fonts"));
        // The first tap closes the menu and the two back presses return to the start page, where
        // pullToRefresh swipes.
        phone.tap("@menuButton").back().back();

        // unchanged: a refresh fetches neither
        pullToRefresh();
        // With unchanged checksums, a refresh leaves each count at one.
        assertEquals(1, server.calls("apps/getappstyles").size());
        assertEquals(1, server.calls("menus/getappmenus").size());

        // the operator changes the style's colour and adds a menu item
        replace(new File(data, "styles.json"), "\"color\": \"#4e342e\"", "\"color\": \"#1b5e20\"");
        replace(new File(data, "menus.json"), "\"text\": \"About colours\", \"icon\": \"\"}",
                "\"text\": \"About colours\", \"icon\": \"\"},\n{\"id\": \"i21-menu-fonts\", \"action\": \"open-url\", "
                        + "\"open_url_android\": \"https://example.com/i21-fonts\", \"text\": \"Fonts\", \"icon\": \"\"}");
        // After the restart a count of one here shows that styles and menus were each fetched
        // again once their data changed.
        restartServer(data, state);
        pullToRefresh();
        assertEquals(1, server.calls("apps/getappstyles").size());
        assertEquals(1, server.calls("menus/getappmenus").size());
        phone.tap("Background jobs").tap("Look and language");
        assertEquals(0xff1b5e20, ((TextView) phone.need(SERIF_TEXT)).getCurrentTextColor());
        phone.tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("About colours") && phone.shows("Fonts"));
    }

    @Test
    public void choosingAnotherLanguageSwitchesTheAppsWordsAndKeepsThemAtTheNextStart() throws Exception {
        launchToMain().tap("Background jobs").tap("Choose a language").tap("Suomi").tap("@btnAccept")
                .until("the language asked for", 20000, new Phone.Condition() {
                    @Override
                    public boolean holds(Phone p) {
                        // The language is treated as applied once one user variable fetch has been
                        // recorded.
                        return server.calls("variable/fetchuservariable").size() == 1;
                    }
                });
        // The chosen language goes to the server as the answer of an action completion.
        assertTrue(server.calls("actions/completeaction").get(0).contains("answer=fi,"));

        // the next start: the side menu's words are Finnish
        phone.waitFor(1000).close();
        startServerAndPhone();
        launchToMain().drawer();
        // Finnish side-menu words must show and the English one must not.
        assertTrue(phone.describe(), phone.shows("Koti") && phone.shows("Kirjaudu ulos") && !phone.shows("Log out"));
    }

    /**
     * Unlike relaunchWith, this leaves the phone running; the server keeps the given data and
     * state.
     */
    private void restartServer(File data, File state) throws Exception {
        server.stop();
        server = new StubServer(PORT, data, state).start();
    }

    private void pullToRefresh() {
        // Swipes down on the start page list and waits for one branch listing on the current
        // server, then pauses for the rest of the refresh.
        phone.swipe("@lvHome", "down").until("the refresh", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("branches/listbranches").size() == 1;
            }
        }).waitFor(1000);
    }

    private static void replace(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails with the file and text when the text is missing, so a change to the stub files
        // cannot leave the data silently unchanged.
        assertTrue(file + ": " + from, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
