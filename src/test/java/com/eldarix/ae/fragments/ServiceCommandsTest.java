package com.eldarix.ae.fragments;

import org.junit.Test;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The commands that go through an outside service's stand-in: in-app-purchase (the billing stand-in ends
 * unpaid), facebook-invite, show-ad (no ad is shown; the rest of the list runs), touch-id (the phone's
 * fingerprint sensor).
 */
public class ServiceCommandsTest extends CommandPageTest {

    @Test
    public void anUnpaidPurchaseRefreshesThePageWithPurchaseCompleted2() {
        openPage("Shop", "Buy the extra lessons").tap("Buy the extra lessons")
                .until("the page after the purchase", 20000, showing("Last purchase: failed"));
        String refresh = oneCall("purchase_completed");
        assertTrue(refresh, refresh.startsWith("actions/refreshaction") && refresh.contains("purchase_completed=2")
                && refresh.contains("purchase_product_id=i20.extra_lessons") && refresh.contains("menuid=i20-buy"));
        assertEquals("Requested product is not available for purchase", lastToast());
    }

    @Test
    public void facebookInviteSignsInSendsTheFriendsAndRunsTheRest() {
        openPage("Friends and ads", "Invite friends").tap("Invite friends")
                .until("the rest of the list", 20000, showing("Your friends were invited"));
        assertEquals(1, server.calls("users/addfacebooktoken").size());
        String invite = oneCall("users/invitewithfacebook");
        assertTrue(invite, invite.contains("\"friendlist\":\"10150000000000002,10150000000000003\""));
    }

    @Test
    public void showAdRunsTheRestOfTheListWhenNoAdIsShown() {
        openPage("Friends and ads", "Watch an ad").tap("Watch an ad")
                .until("the rest of the list", 20000, showing("Back from the ad"));
    }

    @Test
    public void touchIdAsksForTheFingerAndRefreshesWithTheResult() {
        openPage("Fingerprint and beacons", "Confirm with your fingerprint").tap("Confirm with your fingerprint");
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("Touch the sensor to confirm"));
        assertEquals(0, server.calls("touchid_result").size());

        phone.finger().until("the page after the check", 20000, showing("Your fingerprint was recognised"));
        String refresh = oneCall("touchid_result");
        assertTrue(refresh, refresh.contains("touchid_result=1") && refresh.contains("menuid=i20-touch"));
        assertTrue(phone.showingDialog() == null);
    }

    private String lastToast() {
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return toast == null ? "" : toast;
    }
}
