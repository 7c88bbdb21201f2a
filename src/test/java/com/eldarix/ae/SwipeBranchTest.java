/*
 * Tests two swipe branches: one where swiping past a page completes it and removes it, and a free
 * one that completes nothing and remembers its page. The server's count of completeaction calls is
 * compared before and after.
 */
package com.eldarix.ae;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Branches whose actions are swiped through as pages. */
public class SwipeBranchTest extends AppTest {

    @Test
    public void swipingPastAPageCompletesIt() {
        launchToMain();
        final int before = server.calls("actions/completeaction").size();
        phone.tap("Swipe");
        assertTrue(phone.describe(), phone.shows("First page"));
        assertNotNull("underline indicator for a few pages", phone.find("@indicator"));
        assertNull(phone.find("@navigator"));

        phone.swipe("@pager", "left");
        assertTrue(phone.describe(), phone.shows("Second page"));
        // Completion reaches the server asynchronously, so the count is polled.
        phone.until("the first page completed", 10000, new stubdevice.Phone.Condition() {
            @Override
            public boolean holds(stubdevice.Phone p) {
                return server.calls("actions/completeaction").size() == before + 1;
            }
        });
        phone.swipe("@pager", "right");
        // Swiping back still shows Second page because the completed first page is gone.
        assertTrue("a page swiped past is gone", phone.shows("Second page"));
    }

    @Test
    public void aFreeSwipeBranchHasArrowsCompletesNothingAndReopensAtThePageLeft() {
        launchToMain();
        int before = server.calls("actions/completeaction").size();
        phone.tap("Cards");
        assertTrue(phone.describe(), phone.shows("Card 1") && phone.shows("1/11"));
        // With 11 pages, over ten, arrows replace the underline.
        assertNull("arrows, not the underline, for more than ten pages", phone.find("@indicator"));

        phone.swipe("@pager", "left").tap("@navRight");
        assertTrue(phone.describe(), phone.shows("Card 3") && phone.shows("3/11"));

        phone.back();
        assertTrue(phone.describe(), phone.shows("Tips"));
        phone.tap("Cards");
        assertTrue(phone.describe(), phone.shows("Card 3"));
        // The free branch sent no completions at all.
        assertEquals(before, server.calls("actions/completeaction").size());
    }
}
