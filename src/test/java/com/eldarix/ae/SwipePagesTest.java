package com.eldarix.ae;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.eldarix.ae.Views.SwipePage.SwipePageModel;
import com.rd.PageIndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Swipe pages (the "Swipe pages" action of the Components branch): a pager with a title per page, its dots, a
 * remembered position, pages fetched near the ends, and a page removed by a swipe command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipePagesTest extends ComponentsAppTest {

    private static final int PAGES_DOT = Color.parseColor("#1565c0");
    private static final int TIPS_DOT = Color.parseColor("#00897b");

    @Before
    public void forgetRemovedPages() {
        // the removed pages are kept as long as the app's process
        ReflectionHelpers.setStaticField(SwipePageModel.class, "instance", null);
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

    @Test
    public void swipingShowsEachPageTitleAndFetchesMorePagesNearEitherEnd() {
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
        frames();
        assertEquals("Night", swipe("Evening page", "left"));
        assertTrue(phone.shows("Fetched when you neared the end."));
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
    public void removingAPageTellsTheServerItsSwipeIdAndDropsIt() {
        openComponent("Swipe pages");
        swipeAcross("Morning page", "left");
        swipeAcross("Noon page", "left");
        untilShown("Remove this page");

        phone.tap("Remove this page");
        String call = untilCall("actions/refreshaction", "menuid=i19-remove-p3");
        assertTrue(call, call.contains("swid=i19-p3"));
        frames();
        assertEquals("Night", title());
        swipeAcross("Night page", "right");
        assertEquals("Noon", title());
        assertFalse(phone.shows("Evening page"));
    }
}
