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

import stubdevice.Phone;

import static org.junit.Assert.assertTrue;

/**
 * The commands that hand over to another screen and come back with what the user picked: upload-image (the
 * gallery, or the camera and then uCrop's crop screen for a round picture) and select-address (the Places
 * search screen).
 */
public class PickerCommandsTest extends CommandPageTest {

    private static Phone.Condition on(final Class<?> activity) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return activity.isInstance(p.activity());
            }
        };
    }

    /** Holds when an image on the screen shows a picture of the size of stubs/device/media/picture.png. */
    private static Phone.Condition showingThePicture(final int width) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return hasPicture(p.activity().getWindow().getDecorView(), width);
            }
        };
    }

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

    @Test
    public void uploadImageFromTheGalleryShowsAndUploadsThePicture() {
        openPage("Your pictures", "Change the photo").tap("Change the photo");
        assertTrue(phone.describe(), phone.showingDialog() != null && phone.shows("Camera"));
        phone.tap("Gallery").until("the picked picture in the image", 20000, showingThePicture(160));
        phone.until("the upload", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("\"variablename\":\"i20_photo\"").size() == 1;
            }
        });
        assertTrue(oneCall("i20_photo").startsWith("variable/uploadfile"));
    }

    @Test
    public void uploadImageFromTheCameraIntoARoundImageGoesThroughTheCropScreen() {
        openPage("Your pictures", "Change the round picture").tap("Change the round picture").tap("Camera")
                .until("uCrop's crop screen", 20000, on(UCropActivity.class));
        phone.tap("@menu_crop").until("back on the page", 20000, on(ActivityMain.class));
        phone.until("the upload of the cropped picture", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls("\"variablename\":\"i20_avatar\"").size() == 1;
            }
        });
    }

    @Test
    public void selectAddressShowsThePlaceAndSendsItWithTheNextSubmit() {
        openPage("Your address", "Find the address").tap("Find the address")
                .until("the place search", 20000, on(PlaceAutocompleteActivity.class));
        phone.type("@edit", "Baker").tap("221 Baker Street").until("the place on the page", 20000, showing("221 Baker Street"));
        phone.tap("Send the address").until("the answer to the submit", 20000, showing("The address was sent"));
        String sent = oneCall("menuid\":\"i20-send-address");
        assertTrue(sent, sent.startsWith("variable/updateuservariables") && sent.contains("i20_address")
                && sent.contains("221 Baker Street") && sent.contains("51.5238"));
    }
}
