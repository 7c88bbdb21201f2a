package com.eldarix.ae.fragments;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.eldarix.ae.AppTest;
import com.eldarix.ae.helpers.DragPlotControl;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drag words: words dropped into the sentence's gaps are scored on continue. Native graphics: with the legacy
 * ones the row of words' scroll bars never finish fading, so the window never settles.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DragWordsTest extends AppTest {

    private static final int ANSWER_RIGHT = 0xff43a047;
    private static final int ANSWER_WRONG = 0xffe53935;

    @Test
    public void droppedWordsAreScoredAndAWrongOneMakesWayForTheRightWord() {
        launchToMain();
        phone.tap("Games");
        List<TextView> gaps = openGame();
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
        assertTrue(completed.toString(), completed.size() == 1 && completed.get(0).contains("answer=0,"));
        // the right word's points, per category: "east" has 5 primary points
        List<String> points = server.calls("users/manipulatepoints");
        assertTrue(points.toString(), points.size() == 1 && points.get(0).contains("\"pointsystem\":\"primary\",\"points\":\"5\""));

        // both right: completes with 1, and "west" brings 5 primary and 2 secondary points
        gaps = openGame();
        drag("east", gaps.get(0));
        drag("west", gaps.get(1));
        phone.tap("Check");
        waitForTheGamesList();
        completed = server.calls("actions/completeaction");
        assertTrue(completed.toString(), completed.size() == 2 && completed.get(1).contains("answer=1,"));
        assertTrue(server.calls("users/manipulatepoints").toString(),
                server.calls("\"pointsystem\":\"primary\",\"points\":\"10\"").size() == 1
                        && server.calls("\"pointsystem\":\"secondary\",\"points\":\"2\"").size() == 1);
    }

    private List<TextView> openGame() {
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

    private void waitForTheGamesList() {
        phone.until("the games list", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Remember the numbers");
            }
        });
    }
}
