/*
 * Base class for fragments that show a video at the top of their layout, configured from an
 * action's video or stream settings. setupVideoParams chooses which settings apply and passes them
 * to setupCommonVideoParams. That method hides the image and text, shows the video with a progress
 * spinner, sets looping and autostart, and registers the controller with ActivityMain. When the
 * player is prepared, the spinner is hidden and the view is resized to the video. Subclasses must
 * assign imgTop, videoTop and videoProgressBar first, plus scrollContent unless background is "1";
 * webView may stay null.
 */
package com.eldarix.ae.fragments;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.R;
import com.eldarix.ae.helpers.FitToWidthVideoView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.VideoMediaController;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.ActionConfigItem;
import com.eldarix.ae.models.ActionItem;

public class FragmentCommonVideoParams extends FragmentMain{

	protected WebTextView webView;
	protected ScrollView scrollContent;
	protected ImageView imgTop;
	protected FitToWidthVideoView videoTop;
	protected ProgressBar videoProgressBar;
	/**
	 * Every flag is a string, and only an exact "1" turns it on, so "0", "true" or an empty string
	 * all mean off.
	 */
	private static final String onestr = "1";
	
	private void setupCommonVideoParams(String background, String showPlayer, String loop, String autoStart, String videoPath) {
			
			Logger.i("aetrace", "will play video path: "+videoPath);
			
			final VideoMediaController mc = new VideoMediaController(getActivity(), false);
		
			imgTop.setVisibility(View.GONE);

			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
			
			videoTop.setVisibility(View.VISIBLE);
			videoProgressBar.setVisibility(View.VISIBLE);

			// Without a background video, place the scroll content below the video so it doesn't overlap it
			if (!background.equals(onestr)) {

				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				relativeParams.addRule(RelativeLayout.BELOW, R.id.videoTop);
				scrollContent.setLayoutParams(relativeParams);
				scrollContent.setPadding(0, GlobalHelper.dipToDevicePixels(10), 0, 0);
			}

			videoTop.setVideoPath(videoPath);
			mc.setVideoPath(videoPath);

			mc.setVideoView(videoTop);

			mc.setLoop(loop.equals(onestr) ? true : false);

			if (autoStart.equals(onestr)) {
				mc.setAutoStart(true);
				// VideoView keeps a start requested before preparation and begins playback once
				// the media is ready.
				videoTop.start();
			}
			
			ActivityMain.getInstance().setMcInstance(mc);

			videoTop.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {

					videoProgressBar.setVisibility(View.GONE);

					videoTop.setNewSize(mp.getVideoWidth(), mp.getVideoHeight());

					// Controls are attached 100 ms after preparation, and only when showPlayer is
					// "1".
					videoTop.postDelayed(new Runnable() {

						public void run() {
							if (showPlayer.equals(onestr)) {
								Logger.i("aetrace", "adding controls to videoplayer");
								videoTop.setMediaController(mc);
								mc.setMediaPlayer(videoTop);
								mc.setAnchorView(videoTop);
								mc.show();
							}
						}
					}, 100);

					// Later size changes resize the view again and re-anchor the controller to it.
					mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
							videoTop.setNewSize(width, height);
							mc.setAnchorView(videoTop);
						}
					});
					
				}
			});

	}
	
	protected void setupVideoParams(ActionItem mLoadedAction) {
		
		ActionConfigItem acConfig = mLoadedAction.getActionConfig();

		if (acConfig.getVideo().length() > 0) {

			setupCommonVideoParams(
					acConfig.getVideoBackground(), 
					acConfig.getVideoShowplayer(), 
					acConfig.getVideoLoop(), 
					acConfig.getVideoAutostart(),
					GlobalHelper.getAssetPath(mLoadedAction.getActionConfig().getVideo()));
		}

		// When both a video and a non-audio stream are set, this second call runs last, so the
		// stream's path and controller are applied over the video's. The stream value is used as
		// given, while the video path goes through getAssetPath.
		if (mLoadedAction.getActionConfig().getStream().length() > 0 && !mLoadedAction.getActionConfig().hasAudioStream()) {
			
			setupCommonVideoParams(
					acConfig.getStreamBackground(), 
					acConfig.getStreamShowplayer(), 
					acConfig.getStreamLoop(), 
					acConfig.getStreamAutostart(),
					acConfig.getStream());

		}
		
	}
}
