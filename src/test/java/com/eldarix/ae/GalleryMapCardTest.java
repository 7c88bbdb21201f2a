package com.eldarix.ae;

import android.widget.EditText;

import com.eldarix.ae.Views.AEEditText;
import com.eldarix.ae.Views.MapView.AEMapView;
import com.stripe.android.view.CardMultilineWidget;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gallery and list, the map and the card entry of the Components branch.
 */
public class GalleryMapCardTest extends ComponentsAppTest {

    @Test
    public void removedCellsLeaveTheListsThatTheVariablesSend() {
        openComponent("Gallery and list");
        assertTrue(phone.shows("Old town") && phone.shows("3 x Socks"));

        phone.tap("Remove Old town");
        phone.tap("Drop Socks");
        frames();
        assertFalse(phone.shows("Old town"));
        assertFalse(phone.shows("3 x Socks"));
        assertTrue(phone.shows("Harbour") && phone.shows("Park") && phone.shows("2 x Water bottle"));

        phone.tap("Save the lists");
        String call = untilCall("variable/updateuservariables", "menuid\":\"i19-save-lists");
        assertTrue(call, call.contains("{\\\"img\\\":\\\"banner_welcome.png\\\",\\\"place\\\":\\\"Harbour\\\"},"
                + "{\\\"img\\\":\\\"banner_welcome.png\\\",\\\"place\\\":\\\"Park\\\"}"));
        assertTrue(call, call.contains("{\\\"count\\\":\\\"1\\\",\\\"thing\\\":\\\"Map\\\"},"
                + "{\\\"count\\\":\\\"2\\\",\\\"thing\\\":\\\"Water bottle\\\"}"));
        assertFalse(call, call.contains("Old town") || call.contains("Socks"));
        untilShown("Saved places:");
    }

    @Test
    public void theMapFitsItsMarkersAndATapOnOneRunsItsCommand() {
        openComponent("Map");
        assertEquals(2, shown(AEMapView.class).size());

        // the map's own position is 0,0: only fitted to its markers does it have Market square in its middle
        phone.tap(shown(AEMapView.class).get(0));
        untilCall("actions/refreshaction", "menuid=i19-marker-market");
        untilShown("Meeting point: Market square");

        // a tap beside every marker runs nothing
        int calls = server.calls("actions/refreshaction").size();
        tapAt(shown(AEMapView.class).get(0), 0.3f, 0.5f);
        phone.waitFor(500);
        assertEquals(calls, server.calls("actions/refreshaction").size());
    }

    @Test
    public void theCardNumberStaysOnThePhone() {
        openComponent("Card entry");
        CardMultilineWidget card = shown(CardMultilineWidget.class).get(0);
        assertEquals(3, card.getChildCount());
        assertEquals("Card number", ((EditText) card.getChildAt(0)).getHint().toString());

        typeInto(shown(AEEditText.class).get(0), "Ann Lee");
        typeInto((EditText) card.getChildAt(0), "4242424242424242");
        typeInto((EditText) card.getChildAt(1), "12/30");
        typeInto((EditText) card.getChildAt(2), "123");
        phone.tap("Save the card holder");

        String call = untilCall("variable/updateuservariables", "menuid\":\"i19-save-card");
        assertTrue(call, call.contains("\"i19_card_name\":\"Ann Lee\""));
        assertFalse(call, call.contains("4242") || call.contains("12/30"));
        untilShown("Card holder: Ann Lee");
    }
}
