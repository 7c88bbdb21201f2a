package com.eldarix.ae.Views.SwipeStack;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldarix.ae.models.ArticleViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * When a dragged card leaves the stack: only past a quarter of the stack's width (height), only in a direction for
 * which the card has a swipe id, and along the axis dragged further.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardListenerTest {

    /** Drags a 400x300 card in a 400x600 stack by (dx, dy) and returns what the stack was told. */
    private static List<String> drag(ArticleViewItem card, float dx, float dy) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout stack = new FrameLayout(activity);
        View frame = new View(activity);
        stack.addView(frame, new FrameLayout.LayoutParams(400, 300));
        // attached, so that the card's animations run
        activity.setContentView(stack, new ViewGroup.LayoutParams(400, 600));
        ShadowLooper.idleMainLooper();

        final List<String> told = new ArrayList<>();
        SwipeCardListener listener = new SwipeCardListener(frame, card, new SwipeCardListener.FlingListener() {
            @Override
            public void onCardExited(SwipeCardListener.Direction direction, View exitingCard, Object dataObject) {
                told.add("exited " + direction);
            }

            @Override
            public void onScroll(float scrollProgressX, float scrollProgressY) {
            }

            @Override
            public void onCardReturned() {
                told.add("returned");
            }
        });
        long down = SystemClock.uptimeMillis();
        listener.onTouch(frame, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 150, 0));
        listener.onTouch(frame, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200 + dx / 2, 150 + dy / 2, 0));
        listener.onTouch(frame, MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 200 + dx, 150 + dy, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return told;
    }

    private static ArticleViewItem card(String left, String right, String up, String down) {
        ArticleViewItem card = new ArticleViewItem();
        card.leftswipeid = left;
        card.rightswipeid = right;
        card.upswipeid = up;
        card.downswipeid = down;
        return card;
    }

    @Test
    public void aCardLeavesOnlyPastTheThresholdInADirectionWithAnId() {
        ArticleViewItem leftAndUp = card("l", null, "u", "");
        assertEquals("[exited DirectionLeft]", drag(leftAndUp, -120, 0).toString());
        assertEquals("[exited DirectionUp]", drag(leftAndUp, 0, -160).toString());
        // short of a quarter of the width
        assertEquals("[returned]", drag(leftAndUp, -90, 0).toString());
        // no id to the right, and an empty one downwards
        assertEquals("[returned]", drag(leftAndUp, 150, 0).toString());
        assertEquals("[returned]", drag(leftAndUp, 0, 200).toString());
    }

    @Test
    public void theAxisDraggedFurtherPastItsThresholdWins() {
        ArticleViewItem all = card("l", "r", "u", "d");
        // 1.2 of the horizontal threshold against 2 of the vertical one
        assertEquals("[exited DirectionUp]", drag(all, -120, -300).toString());
        assertEquals("[exited DirectionRight]", drag(all, 300, 160).toString());
        // the axis dragged further has no id: the card comes back although the other axis passed too
        assertEquals("[returned]", drag(card("l", null, null, null), -110, -300).toString());
    }
}
