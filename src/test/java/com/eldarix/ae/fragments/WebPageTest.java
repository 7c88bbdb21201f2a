package com.eldarix.ae.fragments;

import com.eldarix.ae.AppTest;

import org.junit.Test;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Web pages (FragmentWebController): a url branch, and a web-page action that its done page completes. */
public class WebPageTest extends AppTest {

    @Test
    public void urlBranchAndWebActionShowTheServersPagesAndBackGoesBackInThePageFirst() {
        launchToMain();
        phone.tap("Guide");
        assertTrue(phone.describe(), phone.shows("The games branch holds quizzes"));
        phone.tap("How points work");
        assertTrue(phone.describe(), phone.shows("Hiding wrong answers costs points"));
        phone.back();
        assertTrue(phone.describe(), phone.shows("The games branch holds quizzes"));
        phone.back();
        assertTrue(phone.describe(), phone.find("Countdown") != null);

        // the web action: reaching its done page completes it
        phone.tap("Games").tap("Read the rules");
        assertTrue(phone.describe(), phone.shows("Answer each question once"));
        phone.tap("I have read the rules").until("the games list", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Remember the numbers");
            }
        });
        assertEquals(1, server.calls("actions/completeaction").size());
        assertEquals("5", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }
}
