/*
 * Media controls that add a fullscreen button on top of MediaController's own controls. The caller
 * sets the path, video view, loop and auto-start values before the controls are used.
 * setAnchorView builds the controls and adds the button each time. Tapping the button pauses the
 * current player, hides the controls and starts FullscreenVideoActivity with the extras videoPath,
 * loop, autoStart and seek. show and hide honour autoHide and also toggle this view when
 * customViewPosition is set.
 */
package com.eldarix.ae.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.eldarix.ae.FullscreenVideoActivity;

/**
 * Media controls for the app's videos. Adds a button that continues the video in
 * FullscreenVideoActivity, can stay shown (autoHide false), and can live inside the video's own
 * layout instead of its floating window (customViewPosition).
 */
public class VideoMediaController extends MediaController {

    private static final String TAG = "aetrace.VideoMediaController";

    /**
     * Set once the caller has moved this controller's frame into the video's layout: showing and
     * hiding then also toggle the controller view there.
     */
    public boolean customViewPosition = false;

    /**
     * When false the controls stay up until hidden explicitly.
     */
    public boolean autoHide = true;

    private String mVideoPath;
    private VideoView mVideoView;
    /**
     * Player given to setMediaPlayer, kept so openFullscreen can read the position; getPlayer
     * falls back to mVideoView when this is null.
     */
    private MediaPlayerControl mPlayer;
    private boolean mLoop = false;
    /**
     * Sent to the fullscreen activity; even when false, fullscreen plays on if the video was
     * playing.
     */
    private boolean mAutoStart = false;

    public VideoMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        super.setMediaPlayer(player);
    }

    /**
     * The controls are rebuilt for every anchor, so the fullscreen button is added again each
     * time.
     */
    @Override
    public void setAnchorView(View view) {
        // The button is added after super, so it sits over the controls just built, in the top end
        // corner.
        super.setAnchorView(view);

        ImageButton fullscreenButton = new ImageButton(getContext());
        // The icon's intrinsic size is 24 dp in pixels, which sets the button's content size.
        fullscreenButton.setImageDrawable(new FullscreenIcon(GlobalHelper.dipToDevicePixels(24)));
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setContentDescription("Fullscreen");
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });
        addView(fullscreenButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public void show(int timeout) {
        if (customViewPosition) {
            setVisibility(View.VISIBLE);
        }
        // MediaController keeps the controls up until hide() when the timeout is 0, so autoHide
        // false means they are never hidden on a timer.
        super.show(autoHide ? timeout : 0);
    }

    @Override
    public void hide() {
        super.hide();
        // The view stays in the video's layout, so setting it to GONE also frees its space there.
        if (customViewPosition) {
            setVisibility(View.GONE);
        }
    }

    private MediaPlayerControl getPlayer() {
        return mPlayer != null ? mPlayer : mVideoView;
    }

    /**
     * Pauses the video here and starts FullscreenVideoActivity at the current position.
     */
    private void openFullscreen() {
        if (mVideoPath == null || mVideoPath.isEmpty()) {
            Logger.w(TAG, "no video path for fullscreen");
            return;
        }

        // Stays -1 when no player is known, and is sent as "seek" unchanged.
        int seek = -1;
        boolean wasPlaying = false;
        MediaPlayerControl player = getPlayer();
        if (player != null) {
            seek = player.getCurrentPosition();
            wasPlaying = player.isPlaying();
            // Pausing here keeps the embedded video from playing on behind the fullscreen one.
            player.pause();
        }
        hide();

        Context context = getContext();
        Intent intent = new Intent(context, FullscreenVideoActivity.class);
        intent.putExtra("videoPath", mVideoPath);
        intent.putExtra("loop", mLoop);
        // Example: autoStart false and the video playing at 12 s gives autoStart true and seek
        // 12000.
        intent.putExtra("autoStart", mAutoStart || wasPlaying);
        intent.putExtra("seek", seek);
        if (!(context instanceof Activity)) {
            // Android needs this flag to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Logger.i(TAG, "opening fullscreen video at " + seek + ": " + mVideoPath);
        context.startActivity(intent);
    }

    /**
     * Four white corner brackets, the usual "fullscreen" sign.
     */
    private static class FullscreenIcon extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        FullscreenIcon(int size) {
            mSize = size;
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is a tenth of the size, but at least 2 px; a 72 px icon gets a 7.2 px
            // stroke.
            mPaint.setStrokeWidth(Math.max(2f, size / 10f));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Each side is inset by a sixth of the width, and each arm is a third of what remains.
            // For 72 px: inset 12, span 48, arm 16.
            float inset = b.width() / 6f;
            float left = b.left + inset;
            float top = b.top + inset;
            float right = b.right - inset;
            float bottom = b.bottom - inset;
            float arm = (right - left) / 3f;

            // Each pair of lines draws the horizontal and the vertical arm of one corner.
            canvas.drawLine(left, top, left + arm, top, mPaint);
            canvas.drawLine(left, top, left, top + arm, mPaint);
            canvas.drawLine(right, top, right - arm, top, mPaint);
            canvas.drawLine(right, top, right, top + arm, mPaint);
            canvas.drawLine(left, bottom, left + arm, bottom, mPaint);
            canvas.drawLine(left, bottom, left, bottom - arm, mPaint);
            canvas.drawLine(right, bottom, right - arm, bottom, mPaint);
            canvas.drawLine(right, bottom, right, bottom - arm, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the strokes cover pixels; the rest of the bounds stays see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
