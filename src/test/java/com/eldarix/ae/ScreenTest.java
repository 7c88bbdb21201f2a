package com.eldarix.ae;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;

/**
 * Base of the flow tests of action screens: AppTest, plus waiting for a text, the points the top bar shows, and the
 * server calls made during the test (the server lives as long as the test class).
 */
public abstract class ScreenTest extends AppTest {

    private int mFirstCall;

    @Before
    public void markTheServerJournal() {
        mFirstCall = server.calls("").size();
    }

    /** The API calls the server got during this test whose line contains the text. */
    protected List<String> calls(String containing) {
        List<String> all = server.calls("");
        List<String> out = new ArrayList<>();
        for (String call : all.subList(mFirstCall, all.size())) {
            if (call.contains(containing)) {
                out.add(call);
            }
        }
        return out;
    }

    /** Runs until the screen shows the text. */
    protected Phone showing(final String text) {
        return phone.until("'" + text + "'", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows(text);
            }
        });
    }

    /** Runs until the server got a call that contains the text. */
    protected Phone called(final String text) {
        return phone.until("a call with '" + text + "'", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return calls(text).size() > 0;
            }
        });
    }

    /** The primary points of the top bar, or null when it shows none. */
    protected String points() {
        View v = phone.find("@tvPrimaryPoints");
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
