package com.eldarix.ae;

import android.view.View;

import com.eldarix.ae.Views.SwipeStack.SwipeStackModel;
import com.eldarix.ae.Views.SwipeStack.SwipeStackView;
import com.eldarix.ae.fragments.FragmentArticleView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The swipe stack (the "Swipe stack" action of the Components branch): cards dragged or swiped by commands send
 * refreshaction with the card's swipe id for that direction; back brings the last card back.
 */
public class SwipeStackTest extends ComponentsAppTest {

    @Before
    public void forgetSwipedCards() {
        // the stack's history lives as long as the app's process
        ReflectionHelpers.setStaticField(SwipeStackModel.class, "instance", null);
    }

    /** The heading of the card on top of the stack. */
    private String topCard() {
        SwipeStackView stack = shown(SwipeStackView.class).get(0);
        return textsIn(stack.getChildAt(stack.getChildCount() - 1)).get(0);
    }

    private View overlay(String text) {
        View v = phone.find(text);
        assertNotNull(text + " overlay\n" + phone.describe(), v);
        return v;
    }

    @Test
    public void draggingTheTopCardShowsItsOverlayAndSendsItsSwipeId() {
        openComponent("Swipe stack");
        assertEquals("Lisbon", topCard());

        View card = phone.need("Lisbon");
        long down = press(card, -card.getWidth() * 0.4f, 0);
        assertTrue("SKIP fades in as the card goes left", overlay("SKIP").getAlpha() > 0.9f);
        // the other way's overlay gets the negated progress: drawn with no alpha at all
        assertTrue(overlay("KEEP").getAlpha() <= 0f);
        lift(down);

        String call = untilCall("actions/refreshaction", "swid=i19-lisbon-skip");
        assertTrue(call, !call.contains("menuid"));
        untilShown("Last swipe: Lisbon skipped");
        assertEquals("Kyoto", topCard());
    }

    @Test
    public void aSwipeInADirectionWithoutIdPutsTheCardBack() {
        openComponent("Swipe stack");
        phone.tap("Skip");
        untilShown("Last swipe: Lisbon skipped");
        assertEquals("Kyoto", topCard());
        int refreshes = server.calls("actions/refreshaction").size();

        // Kyoto has no left swipe id
        phone.swipe("Kyoto", "left");
        frames();
        assertEquals("Kyoto", topCard());
        assertEquals(refreshes, server.calls("actions/refreshaction").size());
        assertTrue(phone.shows("Last swipe: Lisbon skipped"));
    }

    @Test
    public void commandsSwipeTheTopCardAndBackBringsTheLastCardsBack() {
        openComponent("Swipe stack");
        phone.tap("Keep");
        untilCall("actions/refreshaction", "swid=i19-lisbon-keep");
        phone.tap("Star");
        untilCall("actions/refreshaction", "swid=i19-kyoto-star");
        untilShown("Last swipe: Kyoto starred");
        assertEquals("Quito", topCard());

        phone.tap("Undo");
        untilShown("Last swipe: Kyoto back");
        assertEquals("Kyoto", topCard());
        phone.tap("Undo");
        untilShown("Last swipe: Lisbon back");
        assertEquals("Lisbon", topCard());

        // nothing left to bring back
        int refreshes = server.calls("actions/refreshaction").size();
        phone.tap("Undo");
        frames();
        assertEquals(refreshes, server.calls("actions/refreshaction").size());
        assertEquals("Lisbon", topCard());
    }

    @Test
    public void aCardBroughtBackIsSentAgainWhenSwipedBeforeTheServerAnswered() throws Exception {
        openComponent("Swipe stack");
        phone.tap("Keep");
        untilShown("Last swipe: Lisbon kept");

        // a slow network: the refreshes wait in the app's queue until the latch opens
        final CountDownLatch network = new CountDownLatch(1);
        ThreadPoolExecutor refreshes = ReflectionHelpers.getStaticField(FragmentArticleView.class, "mRefreshTaskExecutor");
        refreshes.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    network.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        phone.tap("Undo");
        frames();
        assertEquals("Lisbon", topCard());
        phone.swipe("Lisbon", "left");
        network.countDown();

        untilCall("actions/refreshaction", "swid=i19-lisbon-back");
        untilCall("actions/refreshaction", "swid=i19-lisbon-skip");
        untilShown("Last swipe: Lisbon skipped");
        assertEquals("Kyoto", topCard());
    }
}
