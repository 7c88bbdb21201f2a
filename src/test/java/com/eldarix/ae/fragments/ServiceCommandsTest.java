/*
 * Opens pages whose commands leave the page for another activity, a dialog or a service, and
 * checks what comes back. The evidence is uploads and refresh calls recorded by the server, texts
 * on the page, toasts and logged configuration errors. Small Phone.Condition factories wait for an
 * activity class, for a server call, or for a picture of a given width. hasPicture walks the view
 * tree to find that picture.
 */
package com.eldarix.ae.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldarix.ae.ActivityMain;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The commands that hand over to another screen or an outside service's stand-in: upload-image (gallery; camera
 * and uCrop), select-address (Places search), in-app-purchase (the billing stand-in ends unpaid) and
 * braintree-purchase, facebook-invite and show-ad, touch-id (the phone's fingerprint sensor) and beacons.
 */
public class ServiceCommandsTest extends CommandPages {

    @Test
    public void uploadImageFromTheGalleryAndFromTheCameraThroughTheCropScreen() {
        openPage("Your pictures", "Change the photo").tap("Change the photo");
        // The command first offers a dialog that lets the user choose between the camera and the
        // gallery.
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("Camera"));
        // Picking from the gallery puts the picture into an on-screen image, found by the device
        // picture's width of 160.
        phone.tap("Gallery").until("the picked picture in the image", 20000, showingPictureOfWidth(160));
        phone.until("the upload", 20000, called("\"variablename\":\"i20_photo\""));
        String photo = oneCall("i20_photo");
        // The recorded call must be an uploadfile request whose file is a JPEG, checked by how the
        // call's text ends.
        assertTrue(photo, photo.startsWith("variable/uploadfile") && photo.endsWith(".jpg, file, mime=image/jpeg]"));

        // The camera path passes through uCrop's crop screen, and tapping its crop menu item
        // returns to the app's main activity.
        phone.tap("Change the round picture").tap("Camera").until("uCrop's crop screen", 20000, on(UCropActivity.class));
        phone.tap("@menu_crop").until("back on the page", 20000, on(ActivityMain.class));
        phone.until("the upload of the cropped picture", 20000, called("\"variablename\":\"i20_avatar\""));
        String avatar = oneCall("i20_avatar");
        assertTrue(avatar, avatar.startsWith("variable/uploadfile") && avatar.endsWith(".jpg, file, mime=image/jpeg]"));
    }

    @Test
    public void selectAddressSendsThePlaceWithTheNextSubmit() {
        openPage("Your address", "Find the address").tap("Find the address")
                .until("the place search", 20000, on(PlaceAutocompleteActivity.class));
        // Typing into the search field lists matching places, and tapping one brings it back onto
        // the page.
        phone.type("@edit", "Baker").tap("221 Baker Street").until("the place on the page", 20000, showing("221 Baker Street"));
        // Choosing the place sends nothing; the place goes with the next submit, which is this
        // button's.
        phone.tap("Send the address").until("the answer to the submit", 20000, showing("The address was sent"));
        String sent = oneCall("menuid\":\"i20-send-address");
        // The submit's variables must include the address text and a coordinate of the chosen
        // place.
        assertTrue(sent, sent.startsWith("variable/updateuservariables") && sent.contains("i20_address")
                && sent.contains("221 Baker Street") && sent.contains("51.5238"));
    }

    @Test
    public void anUnpaidPurchaseRefreshesWithPurchaseCompleted2AndBraintreeIsNotInThisBuild() {
        openPage("Shop", "Buy the extra lessons").tap("Buy the extra lessons")
                .until("the page after the purchase", 20000, showing("Last purchase: failed"));
        // The unpaid purchase refreshes the action with purchase_completed=2 together with the
        // product and menu ids. A toast then reports the product as unavailable.
        String refresh = oneCall("purchase_completed");
        assertTrue(refresh, refresh.startsWith("actions/refreshaction") && refresh.contains("purchase_completed=2")
                && refresh.contains("purchase_product_id=i20.extra_lessons") && refresh.contains("menuid=i20-buy"));
        assertEquals("Requested product is not available for purchase", ShadowToast.getTextOfLatestToast());

        phone.tap("Pay with Braintree");
        // This command is off in the build, so only a configuration error is logged.
        assertTrue(logged("Configuration error:Braintree is not enabled for this project"));
    }

    @Test
    public void facebookInviteAndShowAdRunTheRestOfTheirLists() {
        openPage("Friends and ads", "Invite friends").tap("Invite friends")
                .until("the rest of the list", 20000, showing("Your friends were invited"));
        // One token call comes before the invite, and the invite sends the friend ids joined by a
        // comma.
        assertEquals(1, server.calls("users/addfacebooktoken").size());
        String invite = oneCall("users/invitewithfacebook");
        assertTrue(invite, invite.contains("\"friendlist\":\"10150000000000002,10150000000000003\""));

        // no ad network is in this build: no ad shows, and the rest of the list runs
        phone.tap("Watch an ad").until("the rest of the list", 20000, showing("Back from the ad"));
    }

    @Test
    public void touchIdRefreshesWithTheResultAndBeaconsAreNotInThisBuild() {
        // A dialog asks for the fingerprint, and no result may be sent before the sensor is
        // touched.
        openPage("Fingerprint and beacons", "Confirm with your fingerprint").tap("Confirm with your fingerprint");
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("Touch the sensor to confirm"));
        assertEquals(0, server.calls("touchid_result").size());

        // After the touch, the action is refreshed with touchid_result=1 and the dialog closes.
        phone.finger().until("the page after the check", 20000, showing("Your fingerprint was recognised"));
        String refresh = oneCall("touchid_result");
        assertTrue(refresh, refresh.contains("touchid_result=1") && refresh.contains("menuid=i20-touch"));
        assertTrue(phone.showingDialog() == null);

        phone.tap("Watch for beacons");
        assertTrue(logged("Configuration error:Estimote is not enabled for this project"));
    }

    /**
     * Holds once the current activity is an instance of the given class, for example UCropActivity
     * while cropping.
     */
    private static Phone.Condition on(final Class<?> activity) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return activity.isInstance(p.activity());
            }
        };
    }

    /**
     * Holds once the server has recorded at least one call whose text contains the given string.
     */
    private static Phone.Condition called(final String containing) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return !server.calls(containing).isEmpty();
            }
        };
    }

    /** Holds when an image on the screen shows a picture of this width (stubs/device/media/picture.png's). */
    private static Phone.Condition showingPictureOfWidth(final int width) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                // The search starts at the window's decor view, so an image anywhere in the window
                // counts.
                return hasPicture(p.activity().getWindow().getDecorView(), width);
            }
        };
    }

    /**
     * Depth-first search: an on-screen ImageView whose BitmapDrawable has the given width matches.
     * Otherwise each child of a ViewGroup is searched, stopping at the first match. Other drawable
     * types never match.
     */
    private static boolean hasPicture(View v, int width) {
        if (v instanceof ImageView && Phone.onScreen(v)) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width) {
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasPicture(((ViewGroup) v).getChildAt(i), width)) {
                    return true;
                }
            }
        }
        return false;
    }
}
