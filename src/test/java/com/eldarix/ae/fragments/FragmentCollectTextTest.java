/*
 * Drives the app from its main screen into the two text-collecting actions of the "Screens" list
 * and checks, through the recorded server calls, what each sends when completed. The single-line
 * test checks that the continue button dims to alpha 0.4 and that a tap on it while the field is
 * empty sends nothing. The text area test checks that a typed line break reaches the server
 * encoded. After each completion the test waits for the other entry's title to show.
 */
package com.eldarix.ae.fragments;

import android.widget.EditText;

import com.eldarix.ae.ScreenTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collect a text: "Nickname" (a single-line field) and "Your story" (a text area) of the "Screens" list. */
public class FragmentCollectTextTest extends ScreenTest {

    /**
     * Reads the alpha of the view with id btnAccept; in these tests 0.4 means dimmed and 1 means
     * ready.
     */
    private float continueAlpha() {
        return phone.find("@btnAccept").getAlpha();
    }

    @Test
    public void textFieldContinueStaysDimmedAndDoesNothingUntilThereIsTextThenSendsIt() {
        launchToMain().tap("Screens");
        showing("Nickname").tap("Nickname");
        showing("What is your nickname?");
        assertEquals(0.4f, continueAlpha(), 0.01f);

        // The wait gives a tap that wrongly acted time to reach the server before the zero-calls
        // check.
        phone.tap("Save").waitFor(1000);
        assertTrue("still asking", phone.shows("What is your nickname?"));
        assertEquals(0, calls("actions/completeaction").size());

        phone.type("@editText1", "Ace");
        assertEquals(1f, continueAlpha(), 0.01f);
        // emptied again, the button dims again
        ((EditText) phone.find("@editText1")).getText().clear();
        // Settling lets the cleared text take effect on the button before its alpha is read.
        phone.settle(500);
        assertEquals(0.4f, continueAlpha(), 0.01f);
        phone.type("@editText1", "Ace");
        phone.tap("Save");
        showing("Your story");
        List<String> completed = calls("actions/completeaction");
        assertEquals(1, completed.size());
        // The trailing comma makes the match stop at the end of the value, so a longer answer that
        // begins with "Ace" would not pass.
        assertTrue(completed.get(0), completed.get(0).contains("answer=Ace,"));
    }

    @Test
    public void textAreaSendsTheTypedLines() {
        launchToMain().tap("Screens");
        showing("Your story").tap("Your story");
        showing("Tell us how you found this app.");
        assertEquals(0.4f, continueAlpha(), 0.01f);

        phone.type("@textArea1", "A friend\nshowed me").tap("Send");
        showing("Nickname");
        List<String> completed = calls("actions/completeaction");
        assertEquals(1, completed.size());
        // The space and line break arrive percent-encoded (%20, %0A), which shows the newline is
        // kept rather than dropped.
        assertTrue(completed.get(0), completed.get(0).contains("answer=A%20friend%0Ashowed%20me,"));
    }
}
