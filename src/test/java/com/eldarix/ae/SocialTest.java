/*
 * Drives the social sign-in flows, meaning a branch, an action and commands, against the stub
 * server, and checks the API calls they produce and their order. Before each test the SDK's app id
 * and token are cleared. After each test the server is stopped and its field set to null.
 * waitForCall polls for up to 20 seconds for a call to a path whose line holds a given text. Two
 * tests restart the server with one config value emptied and check that the app logs the missing
 * configuration and sends nothing.
 */
package com.eldarix.ae;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/** Facebook login/connect (branch, action, command), Google and Twitter sign-in, and their missing configuration. */
public class SocialTest extends AppTest {

    @Before
    public void signedOutOfFacebook() {
        // as in a new process: the Facebook SDK takes the app id from the settings again, and holds no token
        FacebookSdk.setApplicationId(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void sharedDataForTheNextTest() {
        server.stop();
        server = null;
    }

    @Test
    public void theFacebookBranchSignsInSendsTheTokenAndRefreshesTheBranches() {
        launchToMain().tap("Connect with Facebook");
        // The token upload comes first, then the branch list is fetched again with the fb_login
        // flag.
        waitForCall("users/addfacebooktoken", "\"fbtoken\":\"standin-fb-token.100000000000001.10150000000000001\"");
        waitForCall("branches/listbranches", "fb_login=true");
    }

    @Test
    public void anActionWithFacebookConnectSignsInBeforeItIsCompleted() {
        launchToMain().tap("Sign in").tap("Connect your Facebook account").tap("Connect and continue");
        waitForCall("actions/completeaction", "");
        // Finds the first index of each path in the whole journal; for example, token at 3 and
        // completion at 5 passes, while a missing token leaves -1 and fails.
        List<String> calls = server.calls("");
        int token = -1;
        int complete = -1;
        for (int i = 0; i < calls.size(); i++) {
            // The trailing space matches the exact path only, not a longer path that shares its
            // prefix.
            token = token < 0 && calls.get(i).startsWith("users/addfacebooktoken ") ? i : token;
            complete = complete < 0 && calls.get(i).startsWith("actions/completeaction ") ? i : complete;
        }
        assertTrue(calls.toString(), token >= 0 && token < complete);
    }

    @Test
    public void theSignInCommandsSendTheAccountsAndRunTheRestOfTheirLists() {
        launchToMain().tap("Sign in").tap("Sign in with an account");

        phone.tap("Sign in with Google").until("the Google account", 20000, shows("Google: Alex Morgan (alex.morgan@example.com)"));
        waitForCall("variable/updateuservariables", "{\"google_token\":\"standin-google-id-token.104200000000000000001"
                + ".local-web-client.apps.example\"},{\"google_name\":\"Alex Morgan\"}");

        phone.tap("Sign in with Twitter").until("the Twitter account", 20000, shows("Twitter: @standin_user"));
        waitForCall("variable/updateuservariables", "{\"twitter_token\":\"standin-twitter-token.4200000001\"}");

        phone.tap("Sign in with Facebook").until("the Facebook connection", 20000, shows("Facebook: connected"));
        waitForCall("users/addfacebooktoken", "standin-fb-token.");
    }

    @Test
    public void withoutAFacebookAppIdFacebookIsNotConfigured() throws Exception {
        server.stop();
        // Same port, but the served data has the app id emptied.
        server = new StubServer(PORT, ChangedData.of("config_main.config.fbapp_id", "")).start();
        launchToMain().tap("Connect with Facebook").waitFor(1000);
        assertTrue(logged("Facebook is not configured"));
        assertTrue(server.calls("users/addfacebooktoken").isEmpty());
        assertTrue(phone.describe(), phone.activity() instanceof ActivityMain && phone.showingDialog() == null);
    }

    @Test
    public void withoutAGoogleClientIdTheGoogleSignInStops() throws Exception {
        server.stop();
        server = new StubServer(PORT, ChangedData.of("config_main.config.google_login_android", "")).start();
        launchToMain().tap("Sign in").tap("Sign in with an account").tap("Sign in with Google").waitFor(1000);
        assertTrue(logged("Configuration error:config.google_login_android is not defined"));
        // nothing was sent, and the rest of the button's list (the refresh) did not run
        assertTrue(server.calls("variable/updateuservariables").isEmpty());
        // The button's later list item would have reached the server under this id.
        assertTrue(server.calls("i13-signed-in").isEmpty());
        assertTrue(phone.describe(), phone.shows("Google: not signed in"));
    }

    private void waitForCall(final String path, final String containing) {
        phone.until(path + " with " + containing, 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                // Again a trailing space, so only this exact path is searched.
                for (String call : server.calls(path + " ")) {
                    if (call.contains(containing)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static Phone.Condition shows(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        };
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            // Entries with a null message are skipped instead of throwing.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
