/*
 * Runs the login screen's flows against the stub server. Most tests restart it on a copy of the
 * data whose gameconfig sets start_without_registration to "0", so the first launch stops on the
 * login screen. The tests then type, tap and wait on conditions. Afterwards they check the toasts,
 * dialogs and local settings, and the calls the server recorded, including their order. The @After
 * method stops whichever server a test ended with, including a replaced one, and clears the field.
 */
package com.eldarix.ae;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.eldarix.ae.models.AppData;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in with username and password, its harmless mistakes, log out from the drawer and on the server's word. */
public class LoginTest extends AppTest {

    /**
     * Both the LoginActivity and its login button must be present, so an activity whose content is
     * not yet inflated does not count.
     */
    private static final Phone.Condition ON_THE_LOGIN_SCREEN = new Phone.Condition() {
        @Override
        public boolean holds(Phone p) {
            return p.activity() instanceof LoginActivity && p.find("@btnLogin") != null;
        }
    };

    @After
    public void sharedDataForTheNextTest() {
        server.stop();
        server = null;
    }

    /** The data requires a login: the first launch ends on the login screen. */
    private void launchToLoginWithLoginRequired() throws Exception {
        // The new server takes the same PORT, so the running one is stopped first.
        server.stop();
        // Sets gameconfig.auth_config.start_without_registration to the text "0" in a copy of the
        // data.
        server = new StubServer(PORT, ChangedData.of("auth_config.start_without_registration", "0")).start();
        phone.launch().until("the login screen", 30000, ON_THE_LOGIN_SCREEN);
    }

    @Test
    public void logInWithUsernameAndPasswordOpensTheMainPage() throws Exception {
        launchToLoginWithLoginRequired();
        assertTrue(phone.describe(), phone.shows("Forgot your password?") && phone.shows("Create an account")
                && phone.shows("Privacy policy"));
        assertNotNull(((ImageView) phone.find("@imgTop")).getDrawable());
        // The background must be a plain ColorDrawable of exactly this ARGB value.
        assertEquals(0xfff5f7fa, ((ColorDrawable) phone.find("@rlLogin").getBackground()).getColor());

        phone.type("@edit_username", "demo@example.com").type("@edit_password", "demo1234").tap("@btnLogin")
                .until("the main page", 30000, new Phone.Condition() {
                    @Override
                    public boolean holds(Phone p) {
                        return p.activity() instanceof ActivityMain && p.shows("About you");
                    }
                });
        // With an empty method the list holds the calls of several paths in order, since both the
        // login and listbranches are looked up in it.
        List<String> calls = server.calls("");
        int login = indexOf(calls, "users/loginwithcredentials");
        assertTrue(calls.get(login), calls.get(login).contains(
                "\"loginname\":\"demo@example.com\",\"loginpassword\":\"demo1234\",\"loginmethod\":\"email\""));
        // Searching the sublist from the login and requiring an index above 0 means a listbranches
        // call must come after the login.
        assertTrue(calls.toString(), indexOf(calls.subList(login, calls.size()), "branches/listbranches") > 0);
    }

    @Test
    public void anEmptyPasswordShowsAToastAndSendsNothing() throws Exception {
        launchToLoginWithLoginRequired();
        // This result is dropped, so the toasts read after the tap start with the one the tap
        // raised.
        phone.newToasts();
        phone.type("@edit_username", "demo@example.com").tap("@btnLogin");
        assertEquals("Please provide both username and password", phone.newToasts().get(0));
        assertTrue(server.calls("users/loginwithcredentials").isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorDialog() throws Exception {
        launchToLoginWithLoginRequired();
        phone.type("@edit_username", "demo@example.com").type("@edit_password", "demo").tap("@btnLogin")
                .until("the login error", 10000, new Phone.Condition() {
                    @Override
                    public boolean holds(Phone p) {
                        return p.showingDialog() != null && p.shows("Login error");
                    }
                });
        phone.tap("Close");
        assertTrue(phone.describe(), ON_THE_LOGIN_SCREEN.holds(phone) && phone.showingDialog() == null);
        // No listbranches call shows that the failed login led nowhere past the dialog.
        assertTrue(server.calls("branches/listbranches").isEmpty());
    }

    @Test
    public void logOutFromTheDrawerShowsTheLoginScreen() {
        launchToMain().tap("Tips");
        // Opening Tips records an activated branch locally, which the logout below must clear
        // along with the action id.
        assertNotNull(AppData.getLocalSettings().getActivatedBranch());

        phone.drawer().tap("Log out").until("the login screen", 10000, ON_THE_LOGIN_SCREEN);
        // The logout call can arrive after the screen has changed, so it is waited for separately
        // and must be made exactly once.
        phone.until("the logout", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/logoutuser").size() == 1;
            }
        });
        assertNull(AppData.getLocalSettings().getActivatedBranch());
        assertNull(AppData.getLocalSettings().getActivatedActionId());
    }

    @Test
    public void theServersMustLoginAnswerLogsOutAndShowsTheLoginScreen() throws Exception {
        // The same state directory goes to both servers below, so what the first one records is
        // still there when the second one takes over.
        File state = Files.createTempDirectory(new File("target").toPath(), "state").toFile();
        server.stop();
        server = new StubServer(PORT, new File("stubs/server/data"), state).start();
        launchToMain();

        // the operator now requires a login; the user pulls the main page down to refresh it
        server.stop();
        server = new StubServer(PORT, ChangedData.of("auth_config.start_without_registration", "0"), state).start();
        phone.swipe("@lvHome", "down").until("the login screen", 30000, ON_THE_LOGIN_SCREEN);
        // Counted on the new server, so this single call is the refresh whose answer demands the
        // login.
        assertEquals(1, server.calls("branches/listbranches").size());
        phone.until("the logout", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("users/logoutuser").size() == 1;
            }
        });
    }

    /**
     * Matches the path followed by a space at the start of a call, so a longer path that shares
     * the prefix is not taken. When there is no match, it throws an AssertionError that lists
     * every call.
     */
    private static int indexOf(List<String> calls, String path) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith(path + " ")) {
                return i;
            }
        }
        throw new AssertionError("no " + path + " in " + calls);
    }
}
