package com.eldarix.ae;

import com.eldarix.ae.models.AppData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** First launch, returning launch, offline start, and the no-internet dialog. */
public class StartTest extends AppTest {

    @After
    public void sharedDataForTheNextTest() {
        // the tests below stop the server or serve other data: the next test gets a new one
        server.stop();
        server = null;
    }

    @Test
    public void firstLaunchCreatesAUserAndShowsTheBranches() {
        launchToMain();
        assertEquals(1, server.calls("users/createuser").size());
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips"));
        // a correct start shows no error: the styles are fetched without first being read as missing
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            assertFalse(item.msg, item.msg.contains("App does not define styles"));
        }
    }

    @Test
    public void withoutNetworkTheNoInternetDialogRetriesOnceTheNetworkIsBack() {
        phone.network(false).launch();
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("No internet"));

        phone.network(true).tap("Retry").until("the main screen", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.activity() instanceof ActivityMain && p.shows("About you");
            }
        });
    }

    @Test
    public void returningLaunchLogsInWithBranchChecksumsAndKeepsTheUnchangedBranches() throws Exception {
        // force_load_on_startup "1": the splash waits for the login instead of starting from the cache
        File data = ChangedData.of("config_main.config.force_load_on_startup", "1");
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, data, state).start();
        launchToMain();
        String user = AppData.getLocalSettings().getUserId();
        closeApp();

        // meanwhile the Tips branch changes on the server
        server.stop();
        File tips = new File(data, "branches/03-tips.json");
        Files.write(tips.toPath(), new String(Files.readAllBytes(tips.toPath()), StandardCharsets.UTF_8)
                .replace("\"name\": \"Tips\"", "\"name\": \"Tips and tricks\"").getBytes(StandardCharsets.UTF_8));
        server = new StubServer(PORT, data, state).start();

        relaunch();
        List<String> logins = server.calls("users/loginuser");
        assertEquals(1, logins.size());
        assertTrue(logins.get(0), logins.get(0).contains("\"username\":\"" + user + "\"")
                && logins.get(0).contains("\\\"about-you\\\":") && logins.get(0).contains("\\\"tips\\\":"));
        assertTrue(server.calls("users/createuser").isEmpty());
        // the unchanged branch came back as its checksum only and is kept; the changed one is replaced
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips and tricks"));
    }

    @Test
    public void aUserTheServerDoesNotKnowIsCreatedAgain() throws Exception {
        launchToMain();
        final String before = AppData.getLocalSettings().getUserId();
        closeApp();
        server.stop();
        server = new StubServer(PORT, new File("stubs/server/data")).start(); // a server without that user

        relaunch();
        phone.until("a new user", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/createuser").size() == 1;
            }
        });
        assertTrue(server.calls("users/loginuser").get(0).contains(before));
        phone.until("the new user's id stored", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return !before.equals(AppData.getLocalSettings().getUserId());
            }
        });
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips"));
    }

    @Test
    public void withTheServerDownTheAppStartsFromItsCache() throws Exception {
        launchToMain();
        closeApp();
        server.stop();

        relaunch();
        assertTrue(phone.describe(), phone.shows("About you") && phone.shows("Tips"));
        assertFalse(phone.describe(), phone.showingDialog() != null);
    }

    /** The user closes the app: its main screen logs the user out on the server as it ends. */
    private void closeApp() {
        final int logouts = server.calls("users/logoutuser").size();
        phone.close().until("the logout", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/logoutuser").size() > logouts;
            }
        });
    }

    /** Android has ended the app's process (its preferences and files stay); the user starts it again. */
    private void relaunch() throws Exception {
        startServerAndPhone();
        launchToMain();
    }
}
