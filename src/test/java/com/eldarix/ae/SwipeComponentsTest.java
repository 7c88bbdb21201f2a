package com.eldarix.ae;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.eldarix.ae.Views.SwipePage.SwipePageModel;
import com.eldarix.ae.Views.SwipeStack.SwipeStackModel;
import com.eldarix.ae.Views.SwipeStack.SwipeStackView;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.rd.PageIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Swipe pages and the swipe stack of the Components branch (stubs/server/data/branches/19-components.json): a pager
 * with a title per page, its dots, a remembered position, pages fetched near the ends, a page removed by a command;
 * cards dragged or swiped by commands send refreshaction with the card's swipe id for that direction, back brings
 * the last card back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipeComponentsTest extends ComponentScreens {

    private static final int PAGES_DOT = Color.parseColor("#1565c0");
    private static final int TIPS_DOT = Color.parseColor("#00897b");

    @Before
    public void forgetPagesAndCards() {
        // removed pages and swiped cards are kept as long as the app's process
        ReflectionHelpers.setStaticField(SwipePageModel.class, "instance", null);
        ReflectionHelpers.setStaticField(SwipeStackModel.class, "instance", null);
    }

    /** The x of the selected dot of the indicator (its pixels in the colour), drawn as the screen draws it. */
    private static float selectedDotX(PageIndicatorView dots, int color) {
        Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        long sum = 0;
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    sum += x;
                    count++;
                }
            }
        }
        assertTrue("no dot drawn in the colour", count > 0);
        return sum / (float) count;
    }

    /** Swipes the page showing the heading towards the direction and returns the new title. */
    private String swipe(String heading, String direction) {
        swipeAcross(heading, direction);
        return title();
    }

    /** The heading of the card on top of the stack. */
    private String topCard() {
        SwipeStackView stack = shown(SwipeStackView.class).get(0);
        return textsIn(stack.getChildAt(stack.getChildCount() - 1)).get(0);
    }

    @Test
    public void pagesShowTheirTitlesFetchMorePagesNearEitherEndAndOneIsRemoved() {
        openComponent("Swipe pages");
        assertEquals("Morning", title());
        assertEquals("Noon", swipe("Morning page", "left"));

        assertEquals("Morning", swipe("Noon page", "right"));
        String call = untilCall("actions/refreshaction", "swid=i19-p1", "world_ending=1");
        assertTrue(call, call.contains("i19-pages=i19-p1") && call.contains("i19-tips=i19-tip1"));
        frames();
        assertEquals("Prologue", swipe("Morning page", "right"));

        assertEquals("Morning", swipe("Prologue page", "left"));
        assertEquals("Noon", swipe("Morning page", "left"));
        assertEquals("Evening", swipe("Noon page", "left"));
        untilCall("actions/refreshaction", "swid=i19-p3", "world_ending=1");
        untilShown("Remove this page");

        phone.tap("Remove this page");
        call = untilCall("actions/refreshaction", "menuid=i19-remove-p3");
        assertTrue(call, call.contains("swid=i19-p3"));
        frames();
        // the Night page was fetched as the Evening page neared the end
        assertEquals("Night", title());
        assertTrue(phone.shows("Fetched when you neared the end."));
        assertEquals("Noon", swipe("Night page", "right"));
        assertFalse(phone.shows("Evening page"));
    }

    @Test
    public void eachIndicatorFollowsItsOwnPagerAndThePositionIsRemembered() {
        openComponent("Swipe pages");
        List<PageIndicatorView> dots = shown(PageIndicatorView.class);
        assertEquals(2, dots.size());
        float pagesDot = selectedDotX(dots.get(0), PAGES_DOT);
        float tipsDot = selectedDotX(dots.get(1), TIPS_DOT);

        swipeAcross("Morning page", "left");
        assertTrue(selectedDotX(dots.get(0), PAGES_DOT) > pagesDot);
        assertEquals(tipsDot, selectedDotX(dots.get(1), TIPS_DOT), 0.5f);

        phone.back();
        frames();
        phone.tap("Swipe pages");
        frames();
        assertEquals("Noon", title());
        assertTrue(phone.describe(), phone.shows("Noon page"));
    }

    @Test
    public void aDraggedCardShowsItsOverlayAndSendsItsSwipeIdAndADragWithoutIdPutsItBack() {
        openComponent("Swipe stack");
        assertEquals("Lisbon", topCard());

        View card = phone.need("Lisbon");
        long down = press(card, -card.getWidth() * 0.4f, 0);
        assertTrue("SKIP fades in as the card goes left", phone.need("SKIP").getAlpha() > 0.9f);
        // the other way's overlay gets the negated progress: drawn with no alpha at all
        assertTrue(phone.need("KEEP").getAlpha() <= 0f);
        lift(down);

        String call = untilCall("actions/refreshaction", "swid=i19-lisbon-skip");
        assertFalse(call, call.contains("menuid"));
        untilShown("Last swipe: Lisbon skipped");
        assertEquals("Kyoto", topCard());
        int refreshes = server.calls("actions/refreshaction").size();

        // Kyoto has no left swipe id
        phone.swipe("Kyoto", "left");
        frames();
        assertEquals("Kyoto", topCard());
        assertEquals(refreshes, server.calls("actions/refreshaction").size());
    }

    @Test
    public void commandsSwipeTheTopCardAndBackBringsTheLastCardsBack() throws Exception {
        openComponent("Swipe stack");
        phone.tap("Keep");
        untilShown("Last swipe: Lisbon kept");

        // a slow network: the refreshes wait in the app's queue until the latch opens; the card brought back is
        // sent again when it is swiped before the server answered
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
        phone.tap("Skip");
        network.countDown();
        untilCall("actions/refreshaction", "swid=i19-lisbon-back");
        untilCall("actions/refreshaction", "swid=i19-lisbon-skip");
        untilShown("Last swipe: Lisbon skipped");
        assertEquals("Kyoto", topCard());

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
        int calls = server.calls("actions/refreshaction").size();
        phone.tap("Undo");
        frames();
        assertEquals(calls, server.calls("actions/refreshaction").size());
        assertEquals("Lisbon", topCard());
    }
}
