package com.eldarix.ae.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldarix.ae.AppTest;
import com.eldarix.ae.helpers.DragPlotControl;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The games branch's drag words, numbers game, media feed and web page, and a url branch's web page. Native
 * graphics: the drag shadow is drawn on a window surface, and with the legacy graphics the row of words' scroll
 * bars never finish fading.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest extends AppTest {

    private static final int ANSWER_RIGHT = 0xff43a047;
    private static final int ANSWER_WRONG = 0xffe53935;

    @Test
    public void droppedWordsAreScoredAndAWrongOneMakesWayForTheRightWord() {
        launchToMain();
        int completedBefore = server.calls("actions/completeaction").size();
        int pointsBefore = server.calls("users/manipulatepoints").size();
        phone.tap("Games");
        List<TextView> gaps = openDragWords();
        drag("east", gaps.get(0));
        drag("north", gaps.get(1));
        assertEquals("east", gaps.get(0).getText().toString());
        assertEquals(ANSWER_RIGHT, ((ColorDrawable) gaps.get(0).getBackground()).getColor());
        assertEquals("north", gaps.get(1).getText().toString());
        assertEquals(ANSWER_WRONG, ((ColorDrawable) gaps.get(1).getBackground()).getColor());

        // feedback "yes": the right word moves into the wrong one's gap, then the action completes with 0
        phone.tap("Check");
        assertEquals("west", gaps.get(1).getText().toString());
        waitForTheGamesList();
        List<String> completed = server.calls("actions/completeaction");
        assertTrue(completed.toString(), completed.size() == completedBefore + 1
                && completed.get(completedBefore).contains("answer=0,"));
        // the right word's points, per category: "east" has 5 primary points
        List<String> points = server.calls("users/manipulatepoints");
        assertTrue(points.toString(), points.size() == pointsBefore + 1
                && points.get(pointsBefore).contains("\"pointsystem\":\"primary\",\"points\":\"5\""));

        // both right: completes with 1, and "west" brings 5 primary and 2 secondary points
        gaps = openDragWords();
        drag("east", gaps.get(0));
        drag("west", gaps.get(1));
        phone.tap("Check");
        waitForTheGamesList();
        completed = server.calls("actions/completeaction");
        assertTrue(completed.toString(), completed.size() == completedBefore + 2
                && completed.get(completedBefore + 1).contains("answer=1,"));
        points = server.calls("users/manipulatepoints");
        assertTrue(points.toString(), points.size() == pointsBefore + 3
                && points.subList(pointsBefore + 1, pointsBefore + 3).toString().contains("\"pointsystem\":\"primary\",\"points\":\"10\"")
                && points.subList(pointsBefore + 1, pointsBefore + 3).toString().contains("\"pointsystem\":\"secondary\",\"points\":\"2\""));
    }

    @Test
    public void theShownDigitsTypedOnThePadCompleteTheGameWithOne() {
        launchToMain();
        int completedBefore = server.calls("actions/completeaction").size();
        phone.tap("Games").tap("Remember the numbers");
        String number = Phone.textOf(phone.need("@tvNumbers"));
        assertTrue(number, number.matches("\\d{4}"));

        // after the set seconds the pad takes over
        phone.until("the pad", 60000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("@llayPlot") != null;
            }
        });
        ViewGroup cells = (ViewGroup) phone.need("@llayPlot");
        View pad = phone.activity().findViewById(android.R.id.content);
        for (char digit : number.toCharArray()) {
            phone.tap(pad.findViewWithTag(String.valueOf(digit)));
        }
        for (int i = 0; i < number.length(); i++) {
            TextView cell = (TextView) cells.getChildAt(i);
            assertEquals(String.valueOf(number.charAt(i)), cell.getText().toString());
            assertEquals(ANSWER_RIGHT, ((ColorDrawable) cell.getBackground()).getColor());
        }
        waitForTheGamesList();
        List<String> completed = server.calls("actions/completeaction");
        assertTrue(completed.toString(), completed.size() == completedBefore + 1
                && completed.get(completedBefore).contains("answer=1,"));
        assertEquals("10", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }

    @Test
    public void feedRowsComeFromTheServerAndATappedRowPlaysItsVideo() {
        launchToMain();
        int completedBefore = server.calls("actions/completeaction").size();
        phone.tap("Games").tap("Videos").until("the feed", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find("Test pattern") != null;
            }
        });
        // rows: thumbnail, title, date (yyyy-MM-dd HH:mm) from the feed's paths
        ViewGroup rows = (ViewGroup) phone.need("@llMediaList");
        assertEquals(2, rows.getChildCount());
        ViewGroup second = (ViewGroup) rows.getChildAt(1);
        assertEquals("Colour bars", Phone.textOf(second.findViewById(com.eldarix.ae.R.id.tvTitle)));
        assertEquals("2024-02-18 17:05", Phone.textOf(second.findViewById(com.eldarix.ae.R.id.tvDate)));
        ImageView thumb = (ImageView) second.findViewById(com.eldarix.ae.R.id.imgThumb);
        assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // the second row's title is under the Done button until the list is scrolled
        phone.swipe("@scrollContent", "up").tap("Colour bars");
        VideoView video = (VideoView) phone.need("@videoMediaFeed");
        assertEquals("Colour bars", Phone.textOf(phone.need("@tvMediaTitle")));
        assertEquals("http://127.0.0.1:" + PORT + "/web/i16-clip-2.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // back stops the video and returns to the list; continue completes the action
        phone.back();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(phone.describe(), phone.find("@llMediaList") != null && phone.find("@videoMediaFeed") == null);
        // played again: back again returns to the list
        phone.tap("Colour bars").back();
        assertTrue(phone.describe(), phone.find("@llMediaList") != null && phone.find("@videoMediaFeed") == null);
        phone.tap("Done");
        waitForTheGamesList();
        assertEquals(completedBefore + 1, server.calls("actions/completeaction").size());
        assertEquals("5", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }

    @Test
    public void urlBranchAndWebActionShowTheServersPagesAndBackGoesBackInThePageFirst() {
        launchToMain();
        int completedBefore = server.calls("actions/completeaction").size();
        phone.tap("Games guide");
        assertTrue(phone.describe(), phone.shows("The games branch holds quizzes"));
        phone.tap("How points work");
        assertTrue(phone.describe(), phone.shows("Hiding wrong answers costs points"));
        phone.back();
        assertTrue(phone.describe(), phone.shows("The games branch holds quizzes"));
        phone.back();
        assertTrue(phone.describe(), phone.find("@lvHome") != null && !phone.shows("The games branch holds quizzes"));

        // the web action: reaching its done page completes it
        phone.tap("Games").tap("Read the rules");
        assertTrue(phone.describe(), phone.shows("Answer each question once"));
        phone.tap("I have read the rules");
        waitForTheGamesList();
        assertEquals(completedBefore + 1, server.calls("actions/completeaction").size());
        assertEquals("5", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }

    private List<TextView> openDragWords() {
        phone.tap("Fill the gaps");
        return ((DragPlotControl) phone.need("@flPlot")).getPlaceHolders();
    }

    /** Drags the word into the gap, first scrolling the row of words to it as a user would. */
    private void drag(String word, TextView gap) {
        for (int i = 0; i < 3 && phone.find(word) == null; i++) {
            phone.swipe("@horizontalScroll", "left");
        }
        int[] xy = new int[2];
        gap.getLocationInWindow(xy);
        phone.dragAndDrop(word, (xy[0] + gap.getWidth() / 2) + "," + (xy[1] + gap.getHeight() / 2));
    }

    /** The games branch's list of actions (a game's own screen shows one of these names at most). */
    private void waitForTheGamesList() {
        phone.until("the games list", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Remember the numbers") && p.shows("Fill the gaps");
            }
        });
    }
}
