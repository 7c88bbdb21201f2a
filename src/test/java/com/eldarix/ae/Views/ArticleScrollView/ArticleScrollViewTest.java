package com.eldarix.ae.Views.ArticleScrollView;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * When the article's scroll view asks an infinite-scroll list for its next page: near the end it scrolls towards,
 * and, for a page too short to scroll, at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "mdpi")
public class ArticleScrollViewTest {

    private final List<String> mAsked = new ArrayList<String>();

    private ArticleScrollView scrollViewWithContent(int contentHeight) {
        ArticleScrollView view = new ArticleScrollView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.setListener(new ArticleScrollViewListener() {
            @Override
            public void onScrollChanged(boolean heightMayBeChanged) {
            }

            @Override
            public void onScrollNearTop() {
                mAsked.add("top");
            }

            @Override
            public void onScrollNearBottom() {
                mAsked.add("bottom");
            }
        });
        LinearLayout content = new LinearLayout(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(contentHeight);
        view.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight));
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 500);
        return view;
    }

    @Test
    public void aTallPageAsksOnlyForTheEndItScrollsTowards() {
        // laid out at the top, before the page moves it to its viewport: nothing yet
        ArticleScrollView view = scrollViewWithContent(3000);
        assertEquals("[]", mAsked.toString());

        // on its way down it passes the top without asking for the page above
        view.scrollTo(0, 100);
        view.scrollTo(0, 2300);
        assertEquals("[bottom]", mAsked.toString());

        mAsked.clear();
        view.scrollTo(0, 1200);
        view.scrollTo(0, 200);
        assertEquals("[top]", mAsked.toString());
    }

    @Test
    public void aPageTooShortToScrollAsksForBothEndsWhenItIsLaidOut() {
        scrollViewWithContent(200);
        assertEquals("[bottom, top]", mAsked.toString());
    }
}
