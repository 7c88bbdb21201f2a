/*
 * Opens the two message actions of the "Screens" list. The static message must render its HTML
 * with no continue button and pass a tapped link to the browser as an outside view intent. The
 * mail must show only its plain text, and its continue button must complete the action, after
 * which the points read 2.
 */
package com.eldarix.ae.fragments;

import android.content.Intent;

import com.eldarix.ae.ScreenTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Message screens: "Notice" (a static HTML message) and "A letter" (a plain-text mail) of the "Screens" list. */
public class FragmentPlainTextTest extends ScreenTest {

    @Test
    public void staticMessageShowsItsHtmlWithoutContinueAndALinkOpensTheBrowser() {
        launchToMain().tap("Screens");
        showing("Notice").tap("Notice");
        showing("The office is closed on Friday.");
        assertNull("no continue button", phone.find("@btnAccept"));

        phone.tap("opening hours");
        assertEquals(1, phone.outsideIntents().size());
        Intent browser = phone.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/opening-hours", browser.getDataString());
        // The link is opened outside the app, so the message screen stays in front.
        assertTrue("the message stays", phone.shows("The office is closed on Friday."));
    }

    @Test
    public void mailShowsItsPlainTextAndContinueCompletesIt() {
        launchToMain().tap("Screens");
        showing("A letter").tap("A letter");
        showing("Dear friend, thank you for reading this letter.");
        // "not shown" appears only in the mail's HTML version, so its absence shows that the plain
        // text was the version rendered.
        assertFalse("the HTML version is not shown", phone.shows("not shown"));

        phone.tap("Continue");
        showing("Nickname");
        assertEquals(1, calls("actions/completeaction").size());
        assertEquals("2", points());
    }
}
