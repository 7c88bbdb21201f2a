package com.eldarix.ae.fragments;

import android.widget.EditText;

import com.eldarix.ae.ActivityMain;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The commands that change the page itself: show-div / hide-div (overlays closed by the command, a tap outside,
 * a swipe), show-view / hide-view (a wildcard id, scrolling to what appears), set-variables, open-popup /
 * close-popup.
 */
public class PageCommandsTest extends CommandPageTest {

    @Test
    public void anOverlayDivClosesByItsCommandByATapOutsideAndByASwipe() {
        openPage("Overlays", "Show the note").tap("Show the note").until("the note", 10000, showing("A note over the page"));
        phone.tap("Close the note").until("the note closed", 10000, gone("A note over the page"));

        phone.tap("Show the note").until("the note", 10000, showing("A note over the page"));
        phone.tap("Overlays").until("the note closed by a tap outside", 10000, gone("A note over the page"));

        phone.tap("Show the card").until("the card", 10000, showing("A card on a dimmed page"));
        assertNotNull("the page behind is dimmed",
                phone.activity().getWindow().getDecorView().findViewWithTag("ae_blur_view"));
        phone.swipe(null, "down").until("the card swiped away", 10000, gone("A card on a dimmed page"));
        assertNull(phone.activity().getWindow().getDecorView().findViewWithTag("ae_blur_view"));
    }

    @Test
    public void showViewRevealsEveryMatchingComponentScrolledIntoViewAndHideViewTakesThemAway() {
        openPage("Show and hide", "Show the extras");
        assertNull(phone.find("The first extra"));
        phone.tap("Show the extras").until("the extras on the screen", 10000, showing("The second extra"));
        assertTrue(phone.describe(), phone.shows("The first extra"));

        phone.tap("Hide the extras").until("the extras hidden", 10000, gone("The first extra"));
        assertFalse(phone.shows("The second extra"));
    }

    @Test
    public void setVariablesFillsTheComponentsBoundToThem() {
        openPage("Popups and variables", "Fill in for me").tap("Fill in for me");
        assertTrue(phone.describe(), phone.shows("Lisbon"));
        assertFalse(phone.shows("No city chosen"));
        assertTrue(phone.describe(), phone.find("Blue herons") instanceof EditText);
    }

    @Test
    public void aPopupOpensOverThePageAndClosesByItsCommand() {
        openPage("Popups and variables", "Open the popup").tap("Open the popup")
                .until("the popup", 10000, showing("This is a popup"));
        assertTrue(((ActivityMain) phone.activity()).hasPopup());
        int[] heading = new int[2];
        phone.find("This is a popup").getLocationInWindow(heading);
        int[] bar = new int[2];
        phone.find("@action_bar").getLocationInWindow(bar);
        assertTrue("the popup's top is below the action bar", heading[1] >= bar[1] + phone.find("@action_bar").getHeight());
        phone.tap("Close the popup").until("the popup closed", 10000, gone("This is a popup"));
        assertFalse(((ActivityMain) phone.activity()).hasPopup());
        assertTrue(phone.shows("Open the popup"));
    }
}
