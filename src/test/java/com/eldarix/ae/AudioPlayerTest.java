package com.eldarix.ae;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.eldarix.ae.helpers.DotMenuAudioPlayer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubdevice.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio player in the top menu of an action with audio (a 20 s MP3 asset, looping): play and pause, seek,
 * volume; it keeps playing from the action's first screen to its second, and stops when another screen shows.
 */
public class AudioPlayerTest extends AppTest {

    @Test
    public void playPauseSeekAndVolumeAndTheMusicGoesOnAcrossTheScreensOfTheAction() {
        launchToMain().tap("Background jobs").waitFor(2000).tap("Numbers with music").tap("@menuButton");
        assertTrue(phone.describe(), phone.shows("Evening tune"));
        DotMenuAudioPlayer player = ActivityMain.getInstance().getDotMenu().getAudioPlayer();
        assertFalse(player.isPlaying());

        phone.tap("@imgPlay");
        assertTrue(player.isPlaying());
        phone.tap("@imgPlay");
        assertFalse(player.isPlaying());

        // the middle of the progress bar: 10 s of 20
        phone.tap("@sbProgress");
        assertEquals(10000, mediaPlayer(player).getCurrentPosition());
        assertEquals("0:10", Phone.textOf(phone.find("@tvStartTime")));

        phone.swipe("@sbVolume", "right");
        int volume = ((SeekBar) phone.find("@sbVolume")).getProgress();
        assertTrue(String.valueOf(volume), volume > 80);
        assertEquals(volume / 100f, shadowOf(mediaPlayer(player)).getLeftVolume(), 0.001f);

        // playing, the user goes on from the numbers to the pad: the same player goes on
        phone.tap("@imgPlay").tap("@menuButton").tap("Continue").until("the pad", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Type the numbers");
            }
        });
        assertSame(player, ActivityMain.getInstance().getDotMenu().getAudioPlayer());
        assertTrue(player.isPlaying());

        // another screen: the music stops
        phone.back().until("the action list", 10000, new Phone.Condition() {
            @Override
            public boolean holds(Phone p) {
                return p.shows("Numbers with music") && p.find("@lvHome") != null;
            }
        });
        assertFalse(player.isPlaying());
    }

    private static MediaPlayer mediaPlayer(DotMenuAudioPlayer player) {
        return ReflectionHelpers.getField(player, "mMediaPlayer");
    }
}
