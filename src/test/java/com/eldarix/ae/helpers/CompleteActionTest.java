package com.eldarix.ae.helpers;

import android.view.View;

import com.eldarix.ae.ScreenTest;
import com.eldarix.ae.models.AppData;

import org.junit.Test;

import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Continue and skip, and where completing leads: the "Course" branch (a mail with a wide continue and skip row, a
 * text question with a floating button, a mail with the buttons at the end of its scrolling text that activates the
 * "Fast lane" branch) and the aggressive "Fast lane" branch, which the main page does not list
 * (stubs/server/data/branches/15-course.json, 15-fast.json).
 */
public class CompleteActionTest extends ScreenTest {

    private static String playId(String actionId) {
        return "actionid=" + AppData.findActionWithId(actionId).getPlayActionId();
    }

    @Test
    public void continueSendsTheAnswerAddsPointsShowsTheNextActionAndActivatesTheNextBranch() {
        launchToMain().tap("Course");
        // wide: skip and continue share one row, half each
        View skip = showing("Welcome to the course").find("Skip");
        View start = phone.find("Start");
        assertSame(skip.getParent(), start.getParent());
        assertEquals(skip.getWidth(), start.getWidth(), 4);
        String intro = playId("i15-course-intro");

        phone.tap("Start");
        showing("What do you want to learn?");
        assertEquals("5", points());
        // floating: the buttons lie over the bottom of the scrolling content
        View buttons = phone.find("@llButtonsContainer");
        assertSame(phone.find("@rlayContent"), buttons.getParent());
        assertEquals(phone.find("@scrollContent").getBottom(), buttons.getBottom());
        String goal = playId("i15-course-goal");

        phone.type("@editText1", "Piano lessons").tap("Next");
        // the server stored the answer in the question's variable, which the next action shows
        showing("Your goal: Piano lessons.");
        assertEquals("15", points());
        // scrolling: the buttons follow the text inside the scroll view
        assertSame(phone.find("@llCenteredScroll"), phone.find("@llButtonsContainer").getParent());

        phone.tap("Finish");
        showing("First quick step");
        assertEquals("35", points());
        List<String> completed = calls("actions/completeaction");
        assertEquals(completed.toString(), 3, completed.size());
        assertTrue(completed.get(0), completed.get(0).contains(intro));
        assertTrue(completed.get(1), completed.get(1).contains(goal) && completed.get(1).contains("answer=Piano%20lessons"));
        assertEquals(1, calls("branchid=i15-fast").size());
    }

    @Test
    public void skipCallsSkipActionAndShowsTheNextActionWithoutPoints() {
        launchToMain().tap("Course");
        showing("Welcome to the course");
        String intro = playId("i15-course-intro");

        phone.tap("Skip");
        showing("What do you want to learn?");
        List<String> skipped = calls("actions/skipaction");
        assertEquals(1, skipped.size());
        assertTrue(skipped.get(0), skipped.get(0).contains(intro));
        assertEquals(0, calls("actions/completeaction").size());
        assertNull("no points", points());
    }

    @Test
    public void whenTheServerCannotBeReachedSkipAndContinueLetTheUserTryAgain() {
        launchToMain().tap("Course");
        showing("Welcome to the course");
        String url = AppData.getServerConfig().serverURL;

        AppData.getServerConfig().serverURL = "http://127.0.0.1:1/";
        try {
            phone.tap("Skip").tap("Start").waitFor(1000);
            assertTrue("still on the intro", phone.shows("Welcome to the course"));
            View start = phone.find("Start");
            assertTrue(start.isEnabled());
            assertEquals(1f, start.getAlpha(), 0.01f);
        } finally {
            AppData.getServerConfig().serverURL = url;
        }

        phone.tap("Start");
        showing("What do you want to learn?");
        assertEquals(1, calls("actions/completeaction").size());
        assertEquals(0, calls("actions/skipaction").size());
    }

    @Test
    public void aggressiveBranchShowsTheNextViewFirstAndQueuesTheCallUntilTheServerAnswers() {
        // the course's last action leads into the fast lane
        launchToMain().tap("Course");
        showing("Welcome to the course").tap("Skip");
        showing("What do you want to learn?");
        phone.type("@editText1", "Chess").tap("Next");
        showing("Your goal: Chess.").tap("Finish");
        showing("First quick step");
        int before = calls("actions/completeaction").size();
        String first = playId("i15-fast-one");
        String url = AppData.getServerConfig().serverURL;

        // the server can't be reached: the next view opens anyway, with the points added here
        AppData.getServerConfig().serverURL = "http://127.0.0.1:1/";
        try {
            phone.tap("Continue");
            showing("Last quick step");
            assertNull(phone.describe(), phone.showingDialog());
            assertEquals("33", points());
            assertEquals(before, calls("actions/completeaction").size());
        } finally {
            AppData.getServerConfig().serverURL = url;
        }

        // the server is back: the next completion sends the queued one first
        String last = playId("i15-fast-two");
        phone.tap("Continue");
        phone.until("both completions", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return calls("actions/completeaction").size() == before + 2;
            }
        });
        List<String> completed = calls("actions/completeaction");
        assertTrue(completed.get(before), completed.get(before).contains(first));
        assertTrue(completed.get(before + 1), completed.get(before + 1).contains(last));
        phone.until("the main page", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null;
            }
        });
    }
}
