package com.eldarix.ae.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.eldarix.ae.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A button's command list (stubs/server/data/branches/05-commands.json): submit-form-content goes
 * to the server and holds the rest of the list until the page is back; show-view then finds the
 * component the answer added; an item with a delay holds itself and the rest that long; every
 * command runs once, although the page's onload list runs again after the refresh.
 */
public class CommandListTest extends AppTest {

    /** Draws the screen as a device does for each frame, so the pager's scroll to a new screen moves on. */
    private static Phone.Condition showing(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                View decor = p.activity().getWindow().getDecorView();
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                return p.shows(text);
            }
        };
    }

    private List<String> links() {
        List<String> out = new ArrayList<>();
        for (Intent intent : phone.outsideIntents()) {
            out.add(String.valueOf(intent.getData()));
        }
        return out;
    }

    @Test
    public void aButtonsCommandsRunInOrderWaitingForTheServerAndTheDelay() {
        launchToMain().tap("Command lists").until("the article", 30000, showing("Run the commands"));
        long tapped = SystemClock.uptimeMillis();
        phone.tap("Run the commands");

        phone.until("the answer shown by the command after the submit", 30000, showing("The server has the page"));
        assertEquals(1, server.calls("menuid=i05-submit").size());
        assertTrue("the delay is still running", SystemClock.uptimeMillis() - tapped < 30000);
        assertEquals(new ArrayList<String>(), links());
        assertFalse(phone.shows("Opened after the delay"));

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        phone.settle(500).until("the screen opened after the delay", 30000, showing("Opened after the delay"));
        assertEquals(Arrays.asList("https://example.com/i05"), links());
    }
}
