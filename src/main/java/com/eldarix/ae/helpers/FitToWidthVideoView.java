/*
 * A VideoView that takes the full width it is offered and picks a height that keeps the video's
 * aspect ratio, plus static helpers that set up playback for an article item. setupVideoParams
 * reads the path and flags from the item and passes them to setupCommonVideoParams. That method
 * sets the path, creates a VideoMediaController, registers it with the main activity and installs
 * completion, info, error and prepared listeners. When the player is prepared, its video size is
 * passed to setNewSize, which triggers a new layout through onMeasure. After a 100 ms delay the
 * controller is attached if showPlayer is set.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.models.ArticleViewItem;

public class FitToWidthVideoView extends VideoView {

    /**
     * Video size as reported by the player. Both stay zero until setNewSize runs, and until then
     * onMeasure keeps the view at 1x1.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public FitToWidthVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from onPrepared and from the size-changed listener; requestLayout makes onMeasure
     * recompute the height from the new ratio.
     */
    public void setNewSize(int width,int height) {
        Logger.i("aetrace","setting new video size:"+width+";"+height);
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    /**
     * The height spec is ignored. Height is width times the video's height/width ratio, rounded
     * up: width 1080 with a 1920x1080 video gives ceil(1080*1080/1920) = ceil(607.5) = 608. Until
     * both sizes are known, the view measures 1x1 so it takes almost no space before the video is
     * prepared.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if ((mVideoHeight != 0 && mVideoWidth != 0)) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.ceil(((float) width * mVideoHeight) / mVideoWidth);
            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(1, 1);
        }
    }

    /**
     * Characters that Uri.encode leaves as they are. The URL structure ("://", "/", "?", "&", "=")
     * and any existing "%" escapes survive, while spaces and other characters are percent-encoded.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    private static void setupCommonVideoParams(final FitToWidthVideoView videoView, final ProgressBar videoProgressBar, final boolean showPlayer, final boolean loop, final boolean autostart, final boolean autoHide, final String path) {

        Logger.i("aetrace","AVIEW will play video path: "+path);

        // A null path returns before any view is touched, so no controller is created or
        // registered.
        if (path == null) {
            Logger.i("aetrace","AVIEW will not play empty video path!!!");
            return;
        }

        final VideoMediaController mc = new VideoMediaController(videoView.getContext(), false);

        videoView.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);

        // Only paths containing a scheme separator are encoded; local paths go to the VideoView
        // unchanged. The controller always receives the original, unencoded path.
        String p = path;
        if (p.contains("://")) {
            p = Uri.encode(p, ALLOWED_URI_CHARS);
        }

        videoView.setVideoPath(p);

        mc.setVideoPath(path);
        mc.setVideoView(videoView);
        mc.setLoop(loop);

        // Playback is requested right away instead of waiting for onPrepared.
        if (autostart) {
            mc.setAutoStart(true);
            videoView.start();
        }

        // Each setup replaces the controller the main activity holds.
        ActivityMain.getInstance().setMcInstance(mc);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // On completion the controls are shown again unless auto-hide is on, and looping
                // restarts playback here as well as through setLooping in onPrepared.
                if (!autoHide) {
                    mc.show();
                }

                if (loop) {
                    videoView.start();
                }
            }
        });

        // The info listener is only installed on API level 17 and above. It only logs and returns
        // false, so the player's default handling goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.i("ae.video", "onInfo what:" + what + " extra:" + extra);
                    return false;
                }

            });
        }

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e("ae.video", "error playing video:" + path + " - what:" + what + " extra:" + extra);
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener above.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.setLooping(loop);
                videoProgressBar.setVisibility(View.GONE);

                // This first real size replaces the 1x1 placeholder from onMeasure.
                videoView.setNewSize(mp.getVideoWidth(), mp.getVideoHeight());

                videoView.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (showPlayer) {

                            Logger.i("aetrace","adding controls to videoplayer");

                            // When the video sits in a RelativeLayout, the controller's parent
                            // FrameLayout is detached from wherever it is and re-added into that
                            // RelativeLayout, aligned to the video's bottom edge.
                            // customViewPosition records that it was moved. The cast requires that
                            // parent to be a FrameLayout that already has a parent.
                            if (videoView.getParent() instanceof RelativeLayout) {
                                RelativeLayout rl = (RelativeLayout) videoView.getParent();
                                FrameLayout fl = (FrameLayout) mc.getParent();

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

                                ((ViewGroup) fl.getParent()).removeView(fl);
                                rl.addView(fl, params);

                                mc.customViewPosition = true;
                            }


                            // The controller and the video are linked in both directions and the
                            // controls are anchored to the video before they are shown.
                            videoView.setMediaController(mc);
                            mc.setMediaPlayer(videoView);
                            mc.setAnchorView(videoView);
                            mc.autoHide = autoHide;
                            mc.show();
                        }

                    }
                }, 100);

                // Later size changes resize the view and re-anchor the controller so it follows
                // the new bounds.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoView.setNewSize(width,height);
                        mc.setAnchorView(videoView);
                    }
                });

            }

        });

    }

    public static void setupVideoParams(final FitToWidthVideoView videoView, final ProgressBar videoProgressBar,final ArticleViewItem alci) {

        String path = alci.getContent();
        boolean showPlayer = alci.getShowplayer();
        boolean loop = alci.getLoop();
        boolean autostart = alci.getAutostart();
        // autohide goes through GlobalHelper.getBoolean, while the other flags come from typed
        // getters.
        boolean autoHide = GlobalHelper.getBoolean(alci.autohide);

        Logger.i("aetrace","AVIEW setup video params for: "+path);
        setupCommonVideoParams(videoView,videoProgressBar,showPlayer,loop,autostart,autoHide,path);
    }

}
