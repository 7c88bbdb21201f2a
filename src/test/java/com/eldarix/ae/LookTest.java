package com.eldarix.ae;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.eldarix.ae.helpers.AssetsFonts;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubdevice.Phone;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The app's look (styles, menus, colours, fonts, status bar) and its language, as the server sets them. */
public class LookTest extends AppTest {

    private static final String SERIF_TEXT = "This text is set in the font that the style names.";

    @After
    public void sharedDataForTheNextTest() {
        server.stop();
        server = null;
    }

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
        assertSame(AssetsFonts.get("DejaVuSerif", RuntimeEnvironment.getApplication()), serif.getTypeface());
        assertNotNull(serif.getTypeface());
        assertEquals(0xff4e342e, serif.getCurrentTextColor());
        phone.tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("About colours") && !phone.shows("Fonts"));
        phone.tap("@menuButton").back().back();

        // unchanged: a refresh fetches neither
        pullToRefresh();
        assertEquals(1, server.calls("apps/getappstyles").size());
        assertEquals(1, server.calls("menus/getappmenus").size());

        // the operator changes the style's colour and adds a menu item
        replace(new File(data, "styles.json"), "\"color\": \"#4e342e\"", "\"color\": \"#1b5e20\"");
        replace(new File(data, "menus.json"), "\"text\": \"About colours\", \"icon\": \"\"}",
                "\"text\": \"About colours\", \"icon\": \"\"},\n{\"id\": \"i21-menu-fonts\", \"action\": \"open-url\", "
                        + "\"open_url_android\": \"https://example.com/i21-fonts\", \"text\": \"Fonts\", \"icon\": \"\"}");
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
                        return server.calls("variable/fetchuservariable").size() == 1;
                    }
                });
        assertTrue(server.calls("actions/completeaction").get(0).contains("answer=fi,"));

        // the next start: the side menu's words are Finnish
        phone.waitFor(1000).close();
        startServerAndPhone();
        launchToMain().drawer();
        assertTrue(phone.describe(), phone.shows("Etusivu") && phone.shows("Kirjaudu ulos") && !phone.shows("Log out"));
    }

    private void restartServer(File data, File state) throws Exception {
        server.stop();
        server = new StubServer(PORT, data, state).start();
    }

    private void pullToRefresh() {
        phone.swipe("@lvHome", "down").until("the refresh", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("branches/listbranches").size() == 1;
            }
        }).waitFor(1000);
    }

    private static void replace(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(file + ": " + from, text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
