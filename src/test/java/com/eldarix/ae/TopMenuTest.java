/*
 * Tests the top-right menu: no button on the start page; a page menu whose More info entry closes
 * the menu and opens a URL in a VIEW intent; and a page whose single menu entry makes the button
 * share directly, through a chooser carrying a subject and text.
 */
package com.eldarix.ae;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The top-right (dot) menu: the screen's menu from the config's menus, more info, and a one-item menu as the button. */
public class TopMenuTest extends AppTest {

    private Intent lastOutsideIntent() {
        // Takes the last intent the phone sent outside the app; it throws if there is none.
        return phone.outsideIntents().get(phone.outsideIntents().size() - 1);
    }

    @Test
    public void theDotMenuOpensTheScreensMenuAndAOneItemMenuIsItsButton() {
        launchToMain();
        assertNull("the start page has no menu", phone.find("@menuButton"));

        phone.tap("Guide").tap("Top menu").tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("Open the share page") && phone.shows("Start page") && phone.shows("More info"));
        phone.tap("More info");
        assertNull("the menu closes", phone.find("@dotMenuItemText"));
        assertEquals(Intent.ACTION_VIEW, lastOutsideIntent().getAction());
        assertEquals("https://example.com/more-info", lastOutsideIntent().getDataString());

        phone.tap("@menuButton").tap("Open the share page");
        assertTrue(phone.describe(), phone.shows("The menu of this page has one entry"));
        phone.tap("@menuButton");
        // With one entry, tapping the button runs that entry instead of opening a drop-down.
        assertNull("no drop-down", phone.find("@dotMenuItemText"));
        assertEquals(Intent.ACTION_CHOOSER, lastOutsideIntent().getAction());
        // The chooser wraps the share intent, which is read back from its EXTRA_INTENT.
        Intent shared = lastOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Guide", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A page worth sharing", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
