/*
 * Runs the app on a stub phone, opens the "Article pages" hub and a page from it, then checks the
 * built views and the requests the server logged through calls. Each navigation step waits up to
 * 20 s for a text to appear. viewsOf gathers the views of one class under the scroll part in tree
 * order, so an index such as get(1) picks a view by its place on the page.
 */
package com.eldarix.ae.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldarix.ae.ScreenTest;
import com.eldarix.ae.Views.AEImageView;
import com.eldarix.ae.Views.RingProgress.CircleProgressView;
import com.eldarix.ae.helpers.TimerControl;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import stubdevice.Phone;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The display components of article pages (FragmentArticleView.createViewForArticleItem), from the "Article
 * pages" branch. Native graphics: the platform decodes the GIFs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleComponentsTest extends ScreenTest {

    /**
     * Each step waits up to 20 s for its text; the returned phone lets calls chain.
     */
    private Phone openPage(String hubLine, String pageText) {
        launchToMain();
        phone.tap("Article pages").until("the hub", 20000, shows("Layout: header, tabs, divs"));
        return phone.tap(hubLine).until(pageText, 20000, shows(pageText));
    }

    /** Back from the page showing pageText to the hub, then to the page another hub line opens. */
    private Phone backToHubAndOpen(final String pageText, String hubLine, String newPageText) {
        // Both parts of the condition must hold: the old page's text must be gone and the hub
        // title shown, so a screen midway through the transition does not count.
        phone.back().until("the hub", 20000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.find(pageText) == null && p.shows("Article pages");
            }
        });
        // The journal is marked after the return and before the next tap.
        markTheServerJournal();
        return phone.tap(hubLine).until(newPageText, 20000, shows(newPageText));
    }

    private static Phone.Condition shows(final String text) {
        return new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                // Matches once find returns a view for the text.
                return p.find(text) != null;
            }
        };
    }

    /** The views of the class in the page's scroll part, in order. */
    private <T extends View> List<T> viewsOf(Class<T> cls) {
        List<T> out = new ArrayList<T>();
        // Starting at @llMainScroll leaves out views outside the scroll part.
        collect(phone.find("@llMainScroll"), cls, out);
        return out;
    }

    /**
     * Visits a view before its children and children in index order; a matching ViewGroup is both
     * added and searched.
     */
    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    private static Bitmap bitmapOf(AEImageView v) {
        // A drawable that is not a BitmapDrawable, or a missing one, gives null.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The page's text view with the text, shown or not. */
    private TextView textView(String text) {
        // The text must match exactly, and hidden views are searched too, so the GONE items can be
        // found.
        for (TextView v : viewsOf(TextView.class)) {
            if (text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void thePageShowsEveryDisplayComponentAndItsMenuRunsItsCommands() {
        // a device that has been on for an hour: timers count from when their page arrived, not from boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        openPage("Display components", "Display components");
        // visibility "delay": shown some seconds later; "hidden": never
        final TextView delayed = textView("Shown a few seconds later (visibility delay)");
        assertEquals(View.GONE, delayed.getVisibility());

        TextView styled = (TextView) phone.find("msg-plain, styled: serif, italic, centred");
        // Colours are compared as ARGB ints with a full alpha of ff.
        assertEquals(0xff6a1b9a, styled.getCurrentTextColor());
        // Only the italic bit is tested, so a bold-italic typeface also passes.
        assertTrue((styled.getTypeface().getStyle() & Typeface.ITALIC) != 0);
        // The mask drops the vertical gravity bits.
        assertEquals(Gravity.CENTER_HORIZONTAL, styled.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue(phone.describe(), phone.shows("rich-text: red, underlined, on yellow"));
        WebTextView html = viewsOf(WebTextView.class).get(0);
        assertTrue(html.getText().contains("<b>bold</b>"));
        assertTrue(phone.shows("div: a copy of layout_config.divs"));

        // In tree order the first ProgressBar is the spinning loader and the second is the
        // determinate bar at 60.
        ProgressBar loader = viewsOf(ProgressBar.class).get(0);
        assertTrue(loader.isIndeterminate() && loader.isShown());
        assertEquals(60, viewsOf(ProgressBar.class).get(1).getProgress());
        assertEquals(1, viewsOf(CircleProgressView.class).size());

        List<AEImageView> images = viewsOf(AEImageView.class);
        assertEquals(2, images.size());
        // The asset picture comes first and the URL picture second.
        Bitmap fromUrl = bitmapOf(images.get(1));
        assertNotNull("the picture given by URL", fromUrl);
        // The unsigned shift leaves the alpha byte of the corner pixel; 0 means the crop made it
        // transparent.
        assertEquals("cropped to a circle", 0, fromUrl.getPixel(0, 0) >>> 24);
        assertNotNull("the asset picture", bitmapOf(images.get(0)));
        assertTrue(viewsOf(GifImageView.class).get(0).getDrawable() instanceof GifDrawable);

        FlowLayout wrapRow = viewsOf(FlowLayout.class).get(0);
        assertEquals(6, wrapRow.getChildCount());
        assertTrue(phone.shows("column one") && phone.shows("column two"));
        assertTrue(phone.shows("Say hello") && phone.shows("Open layout"));

        TextView dynamic = (TextView) phone.need("dynamic_android: capitals in pink");
        assertEquals(0xffad1457, dynamic.getCurrentTextColor());
        assertTrue(dynamic.isAllCaps());

        String countdown = viewsOf(TimerControl.class).get(0).getTvTime().getText().toString();
        // The minutes must be 01 to 10; had the timer counted from boot an hour back, it would
        // have run out.
        assertTrue(countdown, countdown.matches("(0[1-9]|10) : \\d\\d"));
        // No refresh was asked for with the page's play action id.
        assertEquals("the timer did not run out and ask for the page again", 0,
                calls("actionid=" + AppData.findActionWithId("i17-components").getPlayActionId()).size());

        // The last WebView in tree order is checked.
        WebView web = viewsOf(WebView.class).get(viewsOf(WebView.class).size() - 1);
        assertEquals("file:///android_asset/empty.html", shadowOf(web).getLastLoadedUrl());

        // Waits up to 60 s for the delayed item to become visible.
        phone.until("the delayed item", 60000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return delayed.getVisibility() == View.VISIBLE;
            }
        });
        // The hidden item is still GONE after the delayed one has appeared.
        assertEquals(View.GONE, textView("Never shown (visibility hidden)").getVisibility());

        // the embedded menu's items run their commands
        phone.tap("Say hello");
        phone.need("The menu said hello");
        // The second menu item opens another page.
        phone.tap("Open layout").until("the layout page", 20000, shows("Layout header"));
    }

    @Test
    public void imagesOpenFullscreenTurnOverZoomAndLoadLazilyAndRowsSwipeScrollAndFilter() {
        openPage("Images", "Tap to enlarge");
        phone.tap("Tap to enlarge");
        assertEquals(View.VISIBLE, phone.find("@photoViewFullScreen").getVisibility());
        phone.back();
        // After back, the full-screen view is no longer in the tree.
        assertNull(phone.find("@photoViewFullScreen"));

        AEImageView flip = viewsOf(AEImageView.class).get(1);
        Bitmap before = bitmapOf(flip);
        // The 1.5 s wait lets the flip finish; assertNotSame checks that a different bitmap object
        // is shown.
        phone.tap(flip).waitFor(1500);
        assertNotSame(before, bitmapOf(flip));
        assertEquals("the sun picture's orange centre", 0xfffb8c00, bitmapOf(flip).getPixel(48, 48));

        assertEquals(1, viewsOf(PhotoView.class).size());
        phone.need("Lazy row content");
        assertTrue(viewsOf(GifImageView.class).get(0).getDrawable() instanceof GifDrawable);

        backToHubAndOpen("Lazy row content", "Rows and filters", "Swipe this row to the left");
        phone.swipe("Swipe this row to the left", "left");
        phone.tap("Archive").until("the archived row", 20000, shows("The row was archived"));
        // Swiping reveals the row's menu, and tapping Archive sends exactly one request with the
        // row's menu id.
        assertEquals(1, calls("menuid=i17-archive").size());

        HorizontalScrollView days = viewsOf(HorizontalScrollView.class).get(0);
        assertEquals(0, days.getScrollX());
        phone.swipe("Tuesday", "left");
        // A left swipe on a day scrolls the row of days right from 0.
        assertTrue(days.getScrollX() > 0);

        phone.type("Filter", "fruit");
        assertTrue(phone.shows("Apples") && phone.shows("Bananas"));
        // Typing "fruit" keeps the two fruits and hides Carrots.
        assertFalse(phone.shows("Carrots"));
    }

    @Test
    public void timersWithOneIdCountDownTogetherAndAnUnknownComponentShowsAnError() {
        openPage("Timer", "Timer");
        List<TimerControl> timers = viewsOf(TimerControl.class);
        assertEquals(2, timers.size());
        String shown = timers.get(0).getTvTime().getText().toString();
        // A running countdown under a minute, not yet at 00 : 00.
        assertTrue(shown, shown.matches("00 : \\d\\d") && !shown.equals("00 : 00"));
        // Timers with one id show the same text at the same moment.
        assertEquals(shown, timers.get(1).getTvTime().getText().toString());
        // a timer inflated from a layout gets its attributes and no layout id
        assertNotNull(new TimerControl(timers.get(0).getContext(), Robolectric.buildAttributeSet().build()).getTvTime());

        phone.until("the end of the countdown", 30000, shows("Time is up"));
        // each timer submits its menu id
        assertEquals(calls("actions/").toString(), 2, calls("menuid=i17-time-up").size());

        // a component type the app does not know: an error, and the page goes on
        backToHubAndOpen("Time is up", "Unknown component", "The page goes on after it.");
        // The unknown type shows a toast and the page's later text still appears.
        assertTrue(ShadowToast.showedToast("Unknown component"));
    }
}
