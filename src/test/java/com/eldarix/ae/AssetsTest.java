package com.eldarix.ae;

import com.eldarix.ae.helpers.AssetsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The asset files of apps/getappassetlist: fetched when the list's checksum changes; priority 1 (the zip first,
 * unpacked) while the user is set up, the rest in the background, priority 8 and up only when a layout uses them;
 * through the CDN host when one is set, else from the origin; unused priority-9 files deleted.
 */
public class AssetsTest extends AppTest {

    private static final File DATA = new File("stubs/server/data");

    /** The download state of a new process (the tests of this class share one). */
    @Before
    public void aNewProcess() {
        ReflectionHelpers.setStaticField(AssetsManager.class, "deleteUnusedAssets", true);
        ReflectionHelpers.setStaticField(AssetsManager.class, "assetNamesInJsonNeedsUpdate", true);
    }

    @After
    public void sharedDataForTheNextTest() {
        server.stop();
        server = null;
    }

    private static File storage() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private void waitForTheBackgroundDownloads() {
        phone.until("the background downloads", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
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
        Files.write(new File(storage(), "mainassets.zip").toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage(), "i21-old.png").toPath(), new byte[] {1, 2, 3});

        launchToMain();
        // priority 1 was there before the main screen: the zip unpacked, the points icon
        assertTrue(new File(storage(), "i21-zipped.png").isFile() && new File(storage(), "i21-star.png").isFile());
        waitForTheBackgroundDownloads();

        List<String> files = server.files("");
        assertEquals(files.toString(), Arrays.asList(
                "files/zip/mainassets.zip localhost:" + PORT + " 200",
                "files/image/logo.png localhost:" + PORT + " 200",
                "files/image/i21-star.png localhost:" + PORT + " 200",
                "files/image/i21-gem.png localhost:" + PORT + " 200",
                "files/image/i21-heart.png localhost:" + PORT + " 200",
                "files/image/banner_welcome.png localhost:" + PORT + " 200",
                "files/mp3/i21-tune.mp3 localhost:" + PORT + " 200",
                "files/image/i21-card.png localhost:" + PORT + " 200"), files.subList(0, Math.min(8, files.size())));
        assertArrayEquals(Files.readAllBytes(new File(DATA, "assets/zip/mainassets.zip").toPath()),
                Files.readAllBytes(new File(storage(), "mainassets.zip").toPath()));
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
        File data = ChangedData.of();
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, data, state).start();
        launchToMain();
        waitForTheBackgroundDownloads();
        assertEquals(1, server.calls("apps/getappassetlist").size());

        relaunchWith(data, state);
        assertTrue(server.calls("apps/getappassetlist").isEmpty());
        assertTrue(server.files("").toString(), server.files("").isEmpty());

        // the operator adds a file of priority 1
        File list = new File(data, "assets.json");
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)
                .replace("{\"filename\": \"i21-old.png\"", "{\"filename\": \"i21-new.png\", \"type\": \"image\", \"prio\": 1},\n"
                        + "    {\"filename\": \"i21-old.png\"").getBytes(StandardCharsets.UTF_8));
        Files.copy(new File(DATA, "assets/image/i21-gem.png").toPath(), new File(data, "assets/image/i21-new.png").toPath());
        relaunchWith(data, state);
        assertEquals(1, server.calls("apps/getappassetlist").size());
        assertEquals("[files/image/i21-new.png 127.0.0.1:" + PORT + " 200]", server.files("").toString());
        assertTrue(new File(storage(), "i21-new.png").isFile());
    }

    /** The app is closed, the server serves the data now, and the user starts the app again. */
    private void relaunchWith(File data, File state) throws Exception {
        phone.close();
        server.stop();
        server = new StubServer(PORT, data, state).start();
        startServerAndPhone();
        launchToMain();
        phone.waitFor(1000);
    }
}
