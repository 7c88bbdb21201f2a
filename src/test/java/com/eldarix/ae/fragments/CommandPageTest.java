package com.eldarix.ae.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.eldarix.ae.AppTest;

import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubdevice.Phone;

/**
 * Base of the flow tests of the commands on the pages of "More commands"
 * (stubs/server/data/branches/20-*.json): opens a page from the start, and waits as a device does, drawing
 * each frame, so view animations (div overlays, layout transitions) run to their end.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CommandPageTest extends AppTest {

    /** Launches the app and opens the page of the "More commands" action list. */
    protected Phone openPage(String page, String shownText) {
        launchToMain().tap("More commands").until("the action list", 30000, showing("Links and sharing"));
        return phone.tap(page).until("the page " + page, 30000, showing(shownText));
    }

    /** Holds when the text is on the screen, after drawing a frame. */
    protected static Phone.Condition showing(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                draw(p);
                return p.shows(text);
            }
        };
    }

    /** Holds when the text is gone from the screen, after drawing a frame. */
    protected static Phone.Condition gone(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                draw(p);
                return !p.shows(text);
            }
        };
    }

    private static void draw(Phone p) {
        View decor = p.activity().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The one call whose journal line holds the text; fails when there is none or more. */
    protected static String oneCall(String containing) {
        List<String> calls = server.calls(containing);
        if (calls.size() != 1) {
            throw new AssertionError("expected one call with '" + containing + "', got " + calls);
        }
        return calls.get(0);
    }

    /**
     * Waits for the error to be on the screen (ErrorsHandler.showError: its title and message in an AlertDialog
     * with an OK button, or else in a toast) and closes it.
     */
    protected void assertErrorShown(final String title, final String message) {
        final String[] toast = new String[1];
        phone.until("the error " + title + ": " + message, 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                Dialog d = p.showingDialog();
                if (d instanceof AlertDialog || d instanceof android.support.v7.app.AlertDialog) {
                    return p.shows(title) && p.shows(message) && p.find("ok") != null;
                }
                for (String t : p.newToasts()) {
                    if (t.contains(title) && t.contains(message)) {
                        toast[0] = t;
                    }
                }
                return toast[0] != null;
            }
        });
        if (toast[0] == null) {
            phone.tap("ok");
        }
    }
}
