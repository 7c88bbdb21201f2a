package com.eldarix.ae.Views.ArticleScrollView;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.eldarix.ae.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The article page's scroll view asks for the next page of an infinite list when the reader nears
 * the end it scrolls towards (a page too short to scroll: both ends when it is laid out), and keeps
 * what is on screen in place when a page is added above it; each end asks once until a page is added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleScrollViewTest {

    private final List<String> mEvents = new ArrayList<>();

    /** Notes each call the scroll view makes to its listener. */
    private final ArticleScrollViewListener mRecorder = new ArticleScrollViewListener() {
        @Override
        public void onScrollChanged(boolean isScrollingDown) {
            mEvents.add(isScrollingDown ? "down" : "up");
        }

        @Override
        public void onScrollNearBottom() {
            mEvents.add("bottom");
        }

        @Override
        public void onScrollNearTop() {
            mEvents.add("top");
        }
    };

    private static View block(int height) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return v;
    }

    private static ArticleScrollView inflate() {
        return (ArticleScrollView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.article_scroll, null);
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1000);
    }

    @Test
    public void nearingAnEndAsksForMoreAndAPageAddedAboveKeepsTheViewInPlace() {
        ArticleScrollView scroll = inflate();
        LinearLayout rows = (LinearLayout) scroll.findViewById(R.id.llMainScroll);
        scroll.setListener(mRecorder);
        rows.addView(block(3000));

        // laid out at the top, before the page moves it to its viewport: a tall page asks for nothing yet
        layout(scroll);
        assertEquals(Arrays.asList(), mEvents);

        mEvents.clear();
        scroll.scrollTo(0, 1000);
        scroll.scrollTo(0, 1800);
        scroll.scrollTo(0, 1500);
        assertEquals(Arrays.asList("down", "down", "bottom", "up"), mEvents);

        scroll.keepScrollPosition = true;
        rows.addView(block(400), 0);
        layout(scroll);
        assertEquals(1900, scroll.getScrollY());

        // only the layout right after the insertion moves the view
        rows.addView(block(100), 0);
        layout(scroll);
        assertEquals(1900, scroll.getScrollY());
    }

    @Test
    public void aPageTooShortToScrollAsksForBothEndsWhenItIsLaidOut() {
        ArticleScrollView scroll = inflate();
        scroll.setListener(mRecorder);
        ((LinearLayout) scroll.findViewById(R.id.llMainScroll)).addView(block(200));
        layout(scroll);
        assertEquals(Arrays.asList("bottom", "top"), mEvents);
    }

    @Test
    public void anEndAsksOnceUntilAPageIsAddedThere() {
        ArticleScrollView scroll = inflate();
        LinearLayout rows = (LinearLayout) scroll.findViewById(R.id.llMainScroll);
        scroll.setListener(mRecorder);
        View loader = block(50);
        rows.addView(block(3000));
        rows.addView(loader);
        loader.setVisibility(View.GONE);
        layout(scroll);

        scroll.scrollTo(0, 1800);
        // the loader shows while the page is asked for and hides when it arrives, before its views are added
        loader.setVisibility(View.VISIBLE);
        layout(scroll);
        scroll.scrollTo(0, 1900);
        loader.setVisibility(View.GONE);
        layout(scroll);
        scroll.scrollTo(0, 1950);
        rows.addView(block(100), 1);
        layout(scroll);
        scroll.scrollTo(0, 2000);
        assertEquals(Arrays.asList("down", "bottom", "down", "down", "down", "bottom"), mEvents);

        mEvents.clear();
        scroll.scrollTo(0, 200);
        scroll.scrollTo(0, 100);
        scroll.keepScrollPosition = true;
        rows.addView(block(100), 0);
        layout(scroll);
        scroll.scrollTo(0, 150);
        assertEquals(Arrays.asList("up", "top", "up", "down", "up", "top"), mEvents);
    }
}
