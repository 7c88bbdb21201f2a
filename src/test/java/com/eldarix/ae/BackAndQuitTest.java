/*
 * Drives the back key along one path: back to the page a page was opened from, closing an open
 * drawer first, ignored on a page that disables it, then at the start page a toast warning and
 * quitting only on a prompt second press.
 */
package com.eldarix.ae;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The back key: the page opened from, the drawer first, a page that disables back, the start page, the quit warning. */
public class BackAndQuitTest extends AppTest {

    @Test
    public void backReturnsClosesTheDrawerIsIgnoredWhereDisabledAndQuitsOnASecondPress() {
        launchToMain();
        phone.tap("Guide").tap("Top menu").tap("@menuButton").tap("Open the share page");
        phone.back();
        assertTrue("the page it was opened from", phone.shows("This page has a menu at the top right"));
        phone.back();
        assertTrue(phone.describe(), phone.shows("Side menu page"));

        phone.tap("No way back").drawer();
        // With the drawer open, this press only closes it and leaves the page in place.
        phone.back();
        assertFalse(((DrawerLayout) phone.activity().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertTrue(phone.describe(), phone.shows("Back does nothing on this page."));
        phone.back();
        assertTrue(phone.describe(), phone.shows("Back does nothing on this page."));

        phone.tap("Leave this page");
        assertTrue(phone.describe(), phone.shows("Tips"));
        // Drains earlier toasts so the next check sees only the warning from this press.
        phone.newToasts();
        phone.back();
        assertEquals("[Press back again to quit]", phone.newToasts().toString());
        assertNotNull(phone.activity());

        // a second press after the warning has run out only warns again
        phone.waitFor(4000).back();
        assertEquals("[Press back again to quit]", phone.newToasts().toString());
        assertNotNull(phone.activity());
        // Pressed straight after the fresh warning, back quits and leaves no activity.
        phone.back();
        assertNull("the app has quit", phone.activity());
    }
}
