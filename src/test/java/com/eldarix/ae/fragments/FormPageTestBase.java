package com.eldarix.ae.fragments;

import com.eldarix.ae.AppTest;

import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubdevice.Phone;

/**
 * Base of the form tests: the pages of the "Forms" action list (stubs/server/data/branches/18-forms.json).
 * Native graphics: the phone then shows its window to the views, so a text field's drop-down list opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FormPageTestBase extends AppTest {

    /** Launches the app, opens the "Forms" action list and the page named, and waits until it shows the text. */
    protected Phone openPage(String page, final String shownText) {
        launchToMain();
        phone.tap("Forms").tap(page);
        return until(shownText);
    }

    protected Phone until(final String text) {
        return phone.until("'" + text + "' on the screen", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        });
    }

    /** Waits until the server has received more than count calls of the path; returns the last one. */
    protected String callAfter(final String path, final int count) {
        phone.until("a call of " + path, 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return server.calls(path).size() > count;
            }
        });
        List<String> calls = server.calls(path);
        return calls.get(calls.size() - 1);
    }
}
