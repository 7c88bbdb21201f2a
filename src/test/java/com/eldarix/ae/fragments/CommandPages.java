package com.eldarix.ae.fragments;

import com.eldarix.ae.AppTest;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubdevice.Phone;

/**
 * Base of the flow tests of the commands on the pages of "More commands" (stubs/server/data/branches/20-*.json).
 * The phone draws its frames (GraphicsMode NATIVE), so view animations (div overlays, layout transitions) run to
 * their end.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CommandPages extends AppTest {

    /** Launches the app and opens a page of the "More commands" action list. */
    protected Phone openPage(String page, String shownText) {
        launchToMain().tap("More commands").until("the action list", 30000, showing("Links and sharing"));
        return phone.tap(page).until("the page " + page, 30000, showing(shownText));
    }

    protected static Phone.Condition showing(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        };
    }

    protected static Phone.Condition gone(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return !p.shows(text);
            }
        };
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
     * ErrorsHandler.showError only logs (its showErrorHelper is empty in the first commit): true when the error was
     * logged under "aetrace".
     */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("aetrace")) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
