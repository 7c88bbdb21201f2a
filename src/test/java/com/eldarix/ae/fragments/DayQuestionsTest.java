package com.eldarix.ae.fragments;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldarix.ae.AppTest;
import com.eldarix.ae.FullscreenVideoActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Day questions: answers as a grid or a list, right and wrong, the hide button, count-backwards branches. Native
 * graphics, as the phone's run-app has them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayQuestionsTest extends AppTest {

    private static final int ANSWER_RIGHT = 0xff43a047;
    private static final int ANSWER_WRONG = 0xffe53935;

    @Test
    public void twoPerRowQuestionPlaysItsVideoAndARightAnswerCompletesWithItsNumber() {
        launchToMain();
        phone.tap("Games").tap("Quiz: colours");
        // two answers a row, under the action's video, which plays from the server
        View green = phone.need("Green");
        assertEquals("rlayAnswerContentRight", Phone.idName((View) green.getParent()));
        VideoView video = (VideoView) phone.need("@videoTop");
        assertEquals("http://127.0.0.1:" + PORT + "/web/i16-clip-1.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // its controls' fullscreen button continues the clip fullscreen where it was; back resumes it there
        MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
        controls.show();
        ArrayList<View> fullscreen = new ArrayList<View>();
        controls.findViewsWithText(fullscreen, "Fullscreen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int at = video.getCurrentPosition();
        fullscreen.get(0).performClick();
        phone.settle(300);
        assertTrue(phone.describe(), phone.activity() instanceof FullscreenVideoActivity);
        assertEquals(at, phone.activity().getIntent().getIntExtra("seek", -1));
        ((VideoView) phone.need("@videoTop")).seekTo(2000);
        phone.back();
        assertEquals("the position is taken once", -1, FullscreenVideoActivity.getSeek());
        assertTrue(video.getCurrentPosition() >= 2000);

        phone.tap(green);
        assertEquals(ANSWER_RIGHT, colour(green));
        waitForTheGamesList();
        assertCompletedWith("answer=2,");
        assertEquals("10", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }

    @Test
    public void hidingWrongAnswersCostsPointsAndTheAnswerNumberIsTheChoicesOwn() {
        launchToMain();
        int subtractedBefore = server.calls("users/manipulatepoints").size();
        phone.tap("Games").tap("Quiz: planets");
        // no points yet: hiding (5 points) is not possible
        assertFalse(phone.need("@btnAccept").isEnabled());
        phone.back();

        // a right answer elsewhere brings 10 points, then hiding two wrong answers costs 5 of them
        phone.tap("Quiz: colours").tap("Green");
        waitForTheGamesList();
        phone.tap("Quiz: planets");
        ViewGroup answers = (ViewGroup) phone.need("@llacAnswers");
        phone.tap("Hide 2 (-5pts)").waitFor(2500);
        ViewGroup control = (ViewGroup) answers.getChildAt(0);
        int faded = 0;
        for (int i = 0; i < control.getChildCount(); i++) {
            View row = control.getChildAt(i);
            String text = Phone.textOf(row.findViewById(com.eldarix.ae.R.id.tvAnswer));
            if (!row.isClickable()) {
                assertFalse("the right answer stays: " + text, text.equals("Jupiter"));
                faded++;
            }
        }
        assertEquals(2, faded);
        assertEquals("5", Phone.textOf(phone.need("@tvPrimaryPoints")));
        List<String> subtracted = server.calls("users/manipulatepoints");
        assertTrue(subtracted.toString(), subtracted.size() == subtractedBefore + 1
                && subtracted.get(subtractedBefore).contains("\"pointsystem\":\"primary\",\"points\":\"-5\""));

        // the choices are shown in a random order, but the answer sent is Jupiter's place in the config
        phone.tap("Jupiter");
        waitForTheGamesList();
        assertCompletedWith("answer=3,");
        assertEquals("15", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }

    @Test
    public void wrongAnswersInACountdownBranchLowerTheCounter() {
        launchToMain();
        phone.tap("Countdown");
        assertEquals("3", counter());
        View five = phone.need("Five");
        View seven = phone.need("Seven");
        phone.tap(five);
        // the wrong answer and the right one are shown
        assertEquals(ANSWER_WRONG, colour(five));
        assertEquals(ANSWER_RIGHT, colour(seven));
        assertCompletedWith("answer=1,");

        // next in the branch: the numbers game, answered wrong
        phone.until("the numbers pad", 60000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@llayPlot") != null;
            }
        });
        assertEquals("2", counter());
        View pad = phone.activity().findViewById(android.R.id.content);
        for (int i = 0; i < 3; i++) {
            // a digit that the game never shows
            phone.tap(pad.findViewWithTag("9"));
        }
        assertCompletedWith("answer=0,");
        // back on the start page; the branch starts over with the counter lowered once more
        phone.until("the start page", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@lvHome") != null;
            }
        });
        phone.tap("Countdown").until("the question again", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("Seven") != null;
            }
        });
        assertEquals("1", counter());
    }

    private String counter() {
        TextSwitcher counter = (TextSwitcher) phone.activity().findViewById(com.eldarix.ae.R.id.tsBackwardPoints);
        assertTrue(counter.isShown());
        return ((TextView) counter.getCurrentView()).getText().toString();
    }

    /** The colour of the cell that holds the answer's text. */
    private static int colour(View answerText) {
        return ((ColorDrawable) ((View) answerText.getParent()).getBackground()).getColor();
    }

    private void assertCompletedWith(String answer) {
        List<String> completed = server.calls("actions/completeaction");
        assertTrue(completed.toString(), completed.size() > 0 && completed.get(completed.size() - 1).contains(answer));
    }

    private void waitForTheGamesList() {
        phone.until("the games list", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Remember the numbers") && p.shows("Fill the gaps");
            }
        });
    }
}
