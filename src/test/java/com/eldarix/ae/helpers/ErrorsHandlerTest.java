package com.eldarix.ae.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the app shows an error: one that needs no click goes by itself as a toast; one that needs a click stays
 * until its button is tapped, and only then runs what was to follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorsHandlerTest {

    @Test
    public void anErrorShowsAsAToastOrAsADialogThatOnlyItsButtonCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger closed = new AtomicInteger();
        Runnable onClose = new Runnable() {
            @Override
            public void run() {
                closed.incrementAndGet();
            }
        };

        ErrorsHandler.showErrorHelper(activity, "Unknown component", "", false, onClose);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown component", ShadowToast.getTextOfLatestToast());
        assertEquals(1, closed.get());
        ErrorsHandler.showErrorHelper(activity, "Error", "Div 'x' not found", false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: Div 'x' not found", ShadowToast.getTextOfLatestToast());

        ErrorsHandler.showErrorHelper(activity, "Createuser failed", "timeout", true, onClose);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back does not close it", dialog.isShowing());
        assertEquals(1, closed.get());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, closed.get());
    }
}
