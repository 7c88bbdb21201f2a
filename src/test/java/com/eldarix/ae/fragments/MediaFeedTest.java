package com.eldarix.ae.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.eldarix.ae.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media feed: rows from the feed the backend serves, a tapped row plays its video. */
public class MediaFeedTest extends AppTest {

    @Test
    public void feedRowsComeFromTheServerAndATappedRowPlaysItsVideo() {
        launchToMain();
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

        phone.tap("Colour bars");
        VideoView video = (VideoView) phone.need("@videoMediaFeed");
        assertEquals("Colour bars", Phone.textOf(phone.need("@tvMediaTitle")));
        assertEquals("http://127.0.0.1:" + PORT + "/web/i16-clip-2.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // back stops the video and returns to the list; continue completes the action
        phone.back();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(phone.describe(), phone.find("Test pattern") != null && phone.find("@videoMediaFeed") == null);
        phone.tap("Done").until("the games list", 30000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Remember the numbers");
            }
        });
        assertEquals(1, server.calls("actions/completeaction").size());
        assertEquals("5", Phone.textOf(phone.need("@tvPrimaryPoints")));
    }
}
