/*
 * Runs page commands that act within the app itself, one test per page opened through openPage.
 * Each test taps buttons on the page and checks the effect through outside intents, views on
 * screen, logged errors or recorded server calls. Where a command takes effect later, the test
 * waits with until and the showing or gone conditions.
 */
package com.eldarix.ae.fragments;

import android.content.Intent;
import android.widget.EditText;

import com.eldarix.ae.ActivityMain;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The commands that act in the app itself: open-url and share, show-div / hide-div and open-popup / close-popup,
 * show-view / hide-view, set-variables, list-branches and go-home (one test per page of "More commands").
 */
public class PageCommandsTest extends CommandPages {

    @Test
    public void shareAndOpenUrl() {
        openPage("Links and sharing", "Share this page").tap("Share this page");
        List<Intent> outside = phone.outsideIntents();
        assertEquals(1, outside.size());
        assertEquals(Intent.ACTION_CHOOSER, outside.get(0).getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, so the subject and text are read
        // from that inner intent.
        Intent send = outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("A page worth reading", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text holds two lines, and the second is the address of an image.
        assertEquals("Links and sharing, from the app\nhttps://example.com/i20/cover.png",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // use_branch: this build has no Branch.io, so nothing is shared
        phone.tap("Share a Branch link");
        // No link can be made, so only an error is logged and the count of outside intents stays
        // at 1.
        assertTrue(logged("Configuration error:The application is compiled without BranchIO"));
        assertEquals(1, phone.outsideIntents().size());

        phone.tap("Open the website");
        outside = phone.outsideIntents();
        assertEquals(2, outside.size());
        assertEquals(Intent.ACTION_VIEW, outside.get(1).getAction());
        // The website opens as the second outside intent, a view intent carrying the page address.
        assertEquals("https://example.com/i20", String.valueOf(outside.get(1).getData()));

        // a link of the app itself opens its page in the app
        phone.tap("Open a page of the app").until("the page the link names", 30000, showing("Opened by a link"));
        // The count staying at 2 shows that the app's own link was handled inside the app and not
        // sent out.
        assertEquals(2, phone.outsideIntents().size());
    }

    @Test
    public void showAndHideDivAndPopup() {
        openPage("Overlays", "Show the note").tap("Show the note").until("the note", 10000, showing("A note over the page"));
        phone.tap("Close the note").until("the note closed", 10000, gone("A note over the page"));

        phone.tap("Show the note").until("the note", 10000, showing("A note over the page"));
        // A tap on the page's title, outside the note, also closes the note.
        phone.tap("Overlays").until("the note closed by a tap outside", 10000, gone("A note over the page"));

        phone.tap("Show the card").until("the card", 10000, showing("A card on a dimmed page"));
        // While the card shows, a view tagged ae_blur_view sits in the window's decor view and
        // dims the page; once the card is swiped away that view must be gone.
        assertNotNull("the page behind is dimmed",
                phone.activity().getWindow().getDecorView().findViewWithTag("ae_blur_view"));
        phone.swipe(null, "down").until("the card swiped away", 10000, gone("A card on a dimmed page"));
        assertNull(phone.activity().getWindow().getDecorView().findViewWithTag("ae_blur_view"));

        phone.tap("Open the popup").until("the popup", 10000, showing("This is a popup"));
        assertTrue(((ActivityMain) phone.activity()).hasPopup());
        int[] heading = new int[2];
        phone.find("This is a popup").getLocationInWindow(heading);
        int[] bar = new int[2];
        phone.find("@action_bar").getLocationInWindow(bar);
        // Compares window coordinates: the heading's top must be at or below the bar's bottom
        // edge, which is its top plus its height. For example, a bar at y 24 with height 56 needs
        // the heading at y 80 or lower.
        assertTrue("the popup's top is below the action bar", heading[1] >= bar[1] + phone.find("@action_bar").getHeight());
        phone.tap("Close the popup").until("the popup closed", 10000, gone("This is a popup"));
        assertFalse(((ActivityMain) phone.activity()).hasPopup());
        // Once the popup closes, the page behind it is in view again.
        assertTrue(phone.shows("Show the card"));
    }

    @Test
    public void showViewAndHideView() {
        openPage("Show and hide", "Show the extras").tap("Show a view that is not there");
        // A missing view id only logs an error, and the test carries on with the same page.
        assertTrue(logged("Error:Unable to find view with id:'i20-nowhere'"));

        assertNull(phone.find("The first extra"));
        // The wait is on the second extra because showing the extras also scrolls them into view.
        phone.tap("Show the extras").until("the extras scrolled into view", 10000, showing("The second extra"));
        assertTrue(phone.describe(), phone.shows("The first extra"));

        phone.tap("Hide the extras").until("the extras hidden", 10000, gone("The first extra"));
        assertFalse(phone.shows("The second extra"));
    }

    @Test
    public void setVariables() {
        openPage("Variables", "Fill in for me").tap("Fill in for me");
        assertTrue(phone.describe(), phone.shows("Lisbon"));
        assertFalse(phone.shows("No city chosen"));
        // The variable fills an input field with this text, not just a label.
        assertTrue(phone.describe(), phone.find("Blue herons") instanceof EditText);
    }

    @Test
    public void listBranchesAndGoHome() {
        openPage("Branches", "Unlock the bonus branch");
        // Calls are counted before the tap, so the check measures only the listing that the
        // command itself causes.
        int lists = server.calls("branches/listbranches").size();
        phone.tap("Unlock the bonus branch").until("the rest of the list", 20000,
                showing("The bonus branch is on the start page"));
        assertEquals(lists + 1, server.calls("branches/listbranches").size());

        phone.tap("Go to the start page").until("the start page", 20000, showing("About you"));
        assertNull(phone.find("Go to the start page"));
        // the new branch is at the end of the start page's list
        for (int i = 0; i < 6 && !phone.shows("Bonus lessons"); i++) {
            phone.swipe("@lvHome", "up");
        }
        assertTrue(phone.describe(), phone.shows("Bonus lessons"));
    }
}
