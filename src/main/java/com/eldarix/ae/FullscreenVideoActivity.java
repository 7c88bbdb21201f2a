/*
 * Plays one video full screen using the path, loop and autoStart extras, optionally starting at a
 * saved position. The position lives in a static field: a back press stores the current playback
 * position there and getSeek exposes it to callers, while onStop stops playback.
 */
package com.eldarix.ae;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.eldarix.ae.helpers.Logger;

public class FullscreenVideoActivity extends Activity{

    private VideoView videoTop;
    private String videoPath = "";
    private boolean isLooping = true;
    private boolean autoStart=true;
    /**
     * Static so the last position outlives the activity; -1 means no position is stored.
     */
    private static int seek=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video);
        videoTop = (VideoView) findViewById(R.id.videoTop);

        MediaController mc = new MediaController(this, false);

        if(getIntent() != null && getIntent().getExtras() != null){
            videoPath = getIntent().getExtras().getString("videoPath");
            // getBoolean returns false for an absent key, so an intent that has other extras but
            // lacks these turns looping and autoplay off, unlike the field defaults.
            isLooping = getIntent().getExtras().getBoolean("loop");
            autoStart = getIntent().getExtras().getBoolean("autoStart");
            // A missing seek extra resets the shared value to -1.
            seek = getIntent().getExtras().getInt("seek",-1);
            videoTop.setVideoPath(videoPath);

            Logger.i("aetrace","full screen with seek: " + seek + " path: " + videoPath);

            if(seek >= 0){
                Logger.i("aetrace", "FullscreenVideoActivity will resume video from: " + seek);
                videoTop.seekTo(seek);
            }
        }

        videoTop.setMediaController(mc);

        videoTop.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set in the prepared callback because the MediaPlayer is only handed
                // over once it is prepared.
                mp.setLooping(isLooping);
            }
        });

        if (autoStart == true) {
            videoTop.start();
        }

        videoTop.requestFocus();

    }

    public static void setSeek(int value) {
        seek = value;
    }

    public static int getSeek() {
        return seek;
    }


    @Override
    public void onBackPressed() {
        // Recorded before super.onBackPressed finishes the activity and onStop stops playback.
        setSeek(videoTop.getCurrentPosition());
        Logger.i("aetrace","seek set to: " + getSeek());
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoTop != null) {
            videoTop.stopPlayback();
        }
    }

}
