package com.eldarix.ae;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inline video of the Components branch ("Video") and its fullscreen player. No video file can be had here, and
 * the phone stand-in's VideoView plays nothing: the test stands in for the phone's player where it reports that the
 * clip is prepared (640x360) and where it has played on to a position. A playing video keeps its controls updating,
 * so the user pauses it before waiting.
 */
public class VideoTest extends ComponentsAppTest {

    private static final String CLIP = "https://media.example.org/clips/harbour-dawn.mp4";

    private ImageButton fullscreenButton() {
        for (ImageButton b : shown(ImageButton.class)) {
            if ("Fullscreen".contentEquals(b.getContentDescription())) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void theControlsOpenTheClipFullscreenWhereItWasAndBackKeepsThePosition() {
        openComponent("Video");
        VideoView inline = (VideoView) phone.find("@vvArticle");
        ShadowVideoView player = shadowOf(inline);
        assertEquals(CLIP, player.getVideoPath());
        assertEquals("autostart", ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue("loading", phone.find("@pbArticleVideo") != null);

        MediaPlayer prepared = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(prepared), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(prepared), "videoHeight", 360);
        player.getOnPreparedListener().onPrepared(prepared);
        // it plays on to 0:12, where the user pauses it
        inline.seekTo(12000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        phone.tap("@pause");
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals("00:12", ((TextView) phone.find("@time_current")).getText().toString());
        assertTrue(phone.find("@pbArticleVideo") == null);
        assertEquals(inline.getWidth() * 360 / 640, inline.getHeight(), 1);
        // autohide "0": the controls stay
        phone.waitFor(4000);
        assertNotNull(phone.describe(), fullscreenButton());

        phone.tap(fullscreenButton());
        assertTrue(phone.describe(), phone.activity() instanceof FullscreenVideoActivity);
        Bundle extras = phone.activity().getIntent().getExtras();
        assertEquals(CLIP, extras.getString("videoPath"));
        // autostart "1" starts it fullscreen although it was paused
        assertTrue(extras.getBoolean("loop") && extras.getBoolean("autoStart"));
        assertEquals(12000, extras.getInt("seek"));
        VideoView fullscreen = (VideoView) phone.find("@videoTop");
        assertEquals(12000, fullscreen.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(fullscreen).getCurrentVideoState());

        fullscreen.seekTo(20000);
        phone.back();
        frames();
        assertEquals(20000, FullscreenVideoActivity.getSeek());
        assertTrue(phone.activity() instanceof ActivityMain);
        assertTrue(phone.shows("Harbour at dawn"));
    }
}
