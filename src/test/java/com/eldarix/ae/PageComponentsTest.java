package com.eldarix.ae;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.eldarix.ae.Views.AEEditText;
import com.eldarix.ae.Views.MapView.AEMapView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.stripe.android.view.CardMultilineWidget;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery and list, the map, the charts, the video and the card entry of the Components branch
 * (stubs/server/data/branches/19-components.json).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageComponentsTest extends ComponentScreens {

    private static final int MARKER = Color.parseColor("#ffeb3b");
    private static final String CLIP = "http://127.0.0.1:" + PORT + "/web/i16-clip-1.mp4";

    /**
     * The pixels of the colour in the vertical band [from, to) (fractions of the width) of the view as drawn, above
     * the legend at its bottom.
     */
    private static int pixels(View v, int color, float from, float to) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = (int) (from * v.getWidth()); x < (int) (to * v.getWidth()); x++) {
            for (int y = 0; y < v.getHeight() * 0.85f; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void removedCellsLeaveTheListsThatTheVariablesSend() {
        openComponent("Gallery and list");
        assertTrue(phone.shows("Old town") && phone.shows("3 x Socks"));

        phone.tap("Remove Old town");
        phone.tap("Drop Socks");
        frames();
        assertFalse(phone.shows("Old town"));
        assertFalse(phone.shows("3 x Socks"));
        assertTrue(phone.shows("Harbour") && phone.shows("Park") && phone.shows("2 x Water bottle"));

        phone.tap("Save the lists");
        String call = untilCall("variable/updateuservariables", "menuid\":\"i19-save-lists");
        assertTrue(call, call.contains("{\\\"img\\\":\\\"banner_welcome.png\\\",\\\"place\\\":\\\"Harbour\\\"},"
                + "{\\\"img\\\":\\\"banner_welcome.png\\\",\\\"place\\\":\\\"Park\\\"}"));
        assertTrue(call, call.contains("{\\\"count\\\":\\\"1\\\",\\\"thing\\\":\\\"Map\\\"},"
                + "{\\\"count\\\":\\\"2\\\",\\\"thing\\\":\\\"Water bottle\\\"}"));
        assertFalse(call, call.contains("Old town") || call.contains("Socks"));
        untilShown("Saved places:");
    }

    @Test
    public void theMapFitsItsMarkersAndATapOnOneRunsItsCommand() {
        openComponent("Map");
        assertEquals(2, shown(AEMapView.class).size());

        // the map's own position is 0,0: only fitted to its markers does it have Market square in its middle
        phone.tap(shown(AEMapView.class).get(0));
        untilCall("actions/refreshaction", "menuid=i19-marker-market");
        untilShown("Meeting point: Market square");

        // a tap beside every marker runs nothing
        int calls = server.calls("actions/refreshaction").size();
        tapAt(shown(AEMapView.class).get(0), 0.3f, 0.5f);
        phone.waitFor(500);
        assertEquals(calls, server.calls("actions/refreshaction").size());
    }

    @Test
    public void theLineChartShowsATappedPointsMarkerTheBarsAreStackedAndThePieHasEachSlice() {
        openComponent("Charts");
        LineChart steps = shown(LineChart.class).get(0);
        assertEquals(0, pixels(steps, MARKER, 0, 1));
        // the point nearest to the middle is Wednesday's 12
        phone.tap(steps);
        assertTrue(pixels(steps, MARKER, 0.3f, 0.7f) > 0);
        assertEquals(Collections.singletonList("Wed: 12 thousand"),
                textsIn((View) ReflectionHelpers.getField(steps, "mMarker")));

        phone.need("Spending");
        BarChart spending = shown(BarChart.class).get(0);
        int rent = Color.parseColor("#5e35b1");
        int food = Color.parseColor("#fb8c00");
        int travel = Color.parseColor("#00acc1");
        // January, February, March from left to right; there was no travel in January
        float[][] months = {{0.1f, 0.35f}, {0.4f, 0.6f}, {0.65f, 0.9f}};
        for (float[] m : months) {
            assertTrue(pixels(spending, rent, m[0], m[1]) > 0 && pixels(spending, food, m[0], m[1]) > 0);
        }
        assertEquals(0, pixels(spending, travel, months[0][0], months[0][1]));
        assertTrue(pixels(spending, travel, months[1][0], months[1][1]) > 0);
        assertTrue(pixels(spending, travel, months[2][0], months[2][1]) > 0);

        phone.need("A day");
        PieChart day = shown(PieChart.class).get(0);
        for (String slice : new String[] {"#3949ab", "#e53935", "#43a047"}) {
            assertTrue(slice, pixels(day, Color.parseColor(slice), 0, 1) > 0);
        }
    }

    private ImageButton fullscreenButton() {
        for (ImageButton b : shown(ImageButton.class)) {
            if ("Fullscreen".contentEquals(b.getContentDescription())) {
                return b;
            }
        }
        return null;
    }

    /**
     * The clip is served by the backend replacement, and the phone prepares and plays it. Taps on the page go on
     * while it plays with its controls updating; after fullscreen and back it is prepared again and a tap on it
     * toggles its controls.
     */
    @Test
    public void theVideoControlsOpenTheClipFullscreenWhereItWasAndWorkAfterBack() {
        openComponent("Video");
        VideoView inline = (VideoView) phone.find("@vvArticle");
        ShadowVideoView player = shadowOf(inline);
        assertEquals(CLIP, player.getVideoPath());
        assertEquals("autostart", ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(phone.find("@pbArticleVideo") == null);
        assertEquals(inline.getWidth() * 90 / 160, inline.getHeight(), 1);

        // a tap while it plays with its controls returns; the user pauses it, and the controls stay (autohide "0")
        phone.tap("Harbour at dawn").tap("@pause").waitFor(4000);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        int position = inline.getCurrentPosition();
        assertTrue(position > 0);
        assertNotNull(phone.describe(), fullscreenButton());

        phone.tap(fullscreenButton());
        assertTrue(phone.describe(), phone.activity() instanceof FullscreenVideoActivity);
        Bundle extras = phone.activity().getIntent().getExtras();
        assertEquals(CLIP, extras.getString("videoPath"));
        // autostart "1" starts it fullscreen although it was paused
        assertTrue(extras.getBoolean("loop") && extras.getBoolean("autoStart"));
        assertEquals(position, extras.getInt("seek"));
        VideoView fullscreen = (VideoView) phone.find("@videoTop");
        assertEquals(position, fullscreen.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(fullscreen).getCurrentVideoState());

        fullscreen.seekTo(2000);
        phone.back();
        assertEquals(2000, FullscreenVideoActivity.getSeek());
        assertTrue(phone.activity() instanceof ActivityMain);
        assertTrue(phone.shows("Harbour at dawn"));
        // prepared again, it shows its controls; a tap on the video hides them and the next shows them
        assertNotNull(phone.describe(), fullscreenButton());
        phone.tap("@vvArticle");
        assertTrue(phone.describe(), fullscreenButton() == null);
        phone.tap("@vvArticle");
        assertNotNull(phone.describe(), fullscreenButton());
        assertTrue(phone.need("@pause").isEnabled());
    }

    @Test
    public void theCardNumberStaysOnThePhone() {
        openComponent("Card entry");
        CardMultilineWidget card = shown(CardMultilineWidget.class).get(0);
        assertEquals(3, card.getChildCount());
        assertEquals("Card number", ((EditText) card.getChildAt(0)).getHint().toString());

        typeInto(shown(AEEditText.class).get(0), "Ann Lee");
        typeInto((EditText) card.getChildAt(0), "4242424242424242");
        typeInto((EditText) card.getChildAt(1), "12/30");
        typeInto((EditText) card.getChildAt(2), "123");
        phone.tap("Save the card holder");

        String call = untilCall("variable/updateuservariables", "menuid\":\"i19-save-card");
        assertTrue(call, call.contains("\"i19_card_name\":\"Ann Lee\""));
        assertFalse(call, call.contains("4242") || call.contains("12/30"));
        untilShown("Card holder: Ann Lee");
    }
}
