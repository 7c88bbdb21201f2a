/*
 * Builds an inline audio player row for a menu action: a lazily inflated layout with a title,
 * elapsed and remaining time, a progress bar, a volume bar and a play/pause icon. The row is
 * backed by a SimpleMediaPlayer created from either the action's stream or its audio asset.
 * getView inflates and wires the controls once. startMusic, onClick and the seek bars then drive
 * the player, while mUpdateTimeTask re-posts itself on mHandler each second to refresh the times,
 * the progress and the icon. pausePlayerOnContainerPause and continuePlayingIfNecessary work as a
 * pair: the first records in mContinueOnResume that playback was interrupted, and the second
 * resumes only in that case.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;

public class DotMenuAudioPlayer implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, View.OnClickListener
{
	private Context context;
	private SimpleMediaPlayer mMediaPlayer = null;
	private Handler mHandler = new Handler();
	private SeekBar sbProgress;
	/**
	 * Set only when pausePlayerOnContainerPause interrupts playback; continuePlayingIfNecessary
	 * reads it and clears it.
	 */
	private boolean mContinueOnResume = false;
	private TextView tvSong;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private ImageView imgPlay;
	private LinearLayout mView;
	/**
	 * Applied to the labels only inside setupLayout, so setTextColor must run before the first
	 * getView call to have any effect.
	 */
	private int textColor = Color.BLACK;

	/**
	 * Static, so each constructor call replaces it and every instance reads the action passed most
	 * recently.
	 */
	private static ActionItem mAction;
	/**
	 * Volume in percent, as shown on the volume bar. It is static so a newly built player starts
	 * at the level last chosen; 50 maps to 0.5f per channel.
	 */
	private static int mLastVolumeValue = 50;

	private SeekBar sbVolume;

	public DotMenuAudioPlayer(Context context, ActionItem action)
	{
		this.context = context;

		mAction = action;
	}

	/**
	 * Inflates and wires the layout on the first call only; later calls return the cached view, so
	 * initView and its player setup run at most once per instance.
	 */
	public LinearLayout getView()
	{
		if (mView != null)
		{
			return mView;
		}
		else
		{
			setupLayout();
			initView();

			return mView;
		}
	}

	public void setBackgroundColor(int color)
	{
		getView().setBackgroundColor(color);
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	private void setupLayout()
	{
	 	mView = (LinearLayout)
				((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dot_menu_item_audio, null);

		sbProgress = (SeekBar) mView.findViewById(R.id.sbProgress);
		sbVolume = (SeekBar) mView.findViewById(R.id.sbVolume);
		tvSong = (TextView) mView.findViewById(R.id.tvSong);
		tvStartTime = (TextView) mView.findViewById(R.id.tvStartTime);
		tvEndTime = (TextView) mView.findViewById(R.id.tvEndTime);
		imgPlay = (ImageView) mView.findViewById(R.id.imgPlay);

		tvSong.setTextColor(textColor);
		tvStartTime.setTextColor(textColor);
		tvEndTime.setTextColor(textColor);
	}

	private void initView()
	{
		try
		{
			// An empty title hides the label with INVISIBLE, which keeps its space in the layout.
			if (mAction.getActionConfig().getAudioOrStreamTitle().length() > 0)
			{
				tvSong.setText(mAction.getActionConfig().getAudioOrStreamTitle());
			}
			else
			{
				tvSong.setVisibility(View.INVISIBLE);
			}

			sbVolume.setProgress(mLastVolumeValue); // Main Volume

			createMediaPlayerIfNecessary();

			// Listeners are attached only when a player exists, which is why the seek bar
			// callbacks below use mMediaPlayer without a null check.
			if (mMediaPlayer != null)
			{
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setVolume(mLastVolumeValue / 100.0f, mLastVolumeValue / 100.0f);
				mMediaPlayer.setLooping(mAction.getActionConfig().getIsAudioOrStreamLoop());
				// Running the task directly fills in the times and progress at once and starts its
				// one-second refresh loop.
				mUpdateTimeTask.run();
				imgPlay.setOnClickListener(this);
				sbProgress.setOnSeekBarChangeListener(this);
				sbVolume.setOnSeekBarChangeListener(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no player or when the player's isPlaying throws
	 * IllegalStateException.
	 */
	public boolean isPlaying()
	{
		boolean ret = false;

		if (mMediaPlayer != null)
		{
			try
			{
				ret = mMediaPlayer.isPlaying();
			}
			catch (IllegalStateException e)
			{

			}
		}

		return ret;
	}

	/**
	 * A configured stream takes precedence over the audio asset, and an existing player is reused
	 * rather than rebuilt.
	 */
	private void createMediaPlayerIfNecessary()
	{
		if (mMediaPlayer == null)
		{
			if (mAction.getActionConfig().hasAudioStream())
			{
				mMediaPlayer = SimpleMediaPlayer.createMediaPlayerForStream(mAction.getActionConfig().getStream());
			}
			else
			{
				mMediaPlayer = SimpleMediaPlayer.createMediaPlayerForAsset(context, mAction.getActionConfig().getAudio());
			}
		}
	}

	/**
	 * Volume, looping and the completion listener are set again on each start because the player
	 * may have been created here rather than in initView.
	 */
	public void startMusic()
	{
		try
		{
			createMediaPlayerIfNecessary();

			mUpdateTimeTask.run();

			if (mMediaPlayer != null)
			{
				mMediaPlayer.setVolume(mLastVolumeValue / 100.0f, mLastVolumeValue / 100.0f);
				mMediaPlayer.setLooping(mAction.getActionConfig().getIsAudioOrStreamLoop());
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts only when the action asks for auto-start and sound is enabled in the local settings.
	 */
	public void startMusicIfNecessary()
	{
		if (mAction.getActionConfig().getAudioOrStreamAutoStart() && AppData.getLocalSettings().getIsSoundEnabled())
		{
			startMusic();
		}
	}

	public synchronized void continuePlayingIfNecessary()
	{
		// Resumes only playback that pausePlayerOnContainerPause interrupted; the flag is cleared
		// first, so a second call does nothing.
		if (mContinueOnResume && !isPlaying())
		{
			mContinueOnResume = false;

			if (mMediaPlayer != null)
			{
				mMediaPlayer.start();
				mUpdateTimeTask.run();
			}
		}
	}

	public boolean isSameAction(ActionItem action)
	{
		return mAction == action;
	}

	public void stopPlayer()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
		}

		// Cancelling the task stops the refresh loop from reposting itself after the player stops.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	private void updateIcons()
	{
		if (mView != null)
		{
			// Posting to the view runs the icon change on the view's UI thread, so this can be
			// called from player callbacks.
			mView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (isPlaying())
					{
						imgPlay.setImageResource(R.drawable.ic_pause_black_36dp);
					}
					else
					{
						imgPlay.setImageResource(R.drawable.ic_play_arrow_black_36dp);
					}
				}
			});
		}
	}

	public void pausePlayerOnContainerPause(ActionItem action)
	{
		// Reference comparison, so only the player built for this exact action instance pauses.
		if (action == mAction)
		{
			if (isPlaying())
			{
				mContinueOnResume = true;

				mMediaPlayer.pause();
				updateIcons();

				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		}
	}

	@Override
	public void onClick(View arg0)
	{
		Log.i("aetrace.audio", "play/pause");
		if (mMediaPlayer != null)
		{
			try
			{
				if (isPlaying())
				{
					mMediaPlayer.pause();
				}
				else
				{
					mMediaPlayer.start();
				}
			}
			catch (IllegalStateException ex)
			{
				ex.printStackTrace();
			}

			updateIcons();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (seekBar.getId() == R.id.sbProgress)
		{
			// The refresh loop is halted while the user drags, so it does not move the thumb under
			// the finger.
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser)
	{
		if (seekBar.getId() == R.id.sbVolume)
		{
			// volume
			float progress = ((float) seekBar.getProgress() / 100);

			mLastVolumeValue = seekBar.getProgress();

			if (mMediaPlayer != null)
			{
				mMediaPlayer.setVolume(progress, progress);
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seekBar.getId() == R.id.sbProgress)
		{
			mHandler.removeCallbacks(mUpdateTimeTask);
			// Converts the released percentage to milliseconds, seeks, and then restarts the
			// refresh loop after 100 ms.
			int totalDuration = mMediaPlayer.getDuration();
			int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

			mMediaPlayer.seekTo(currentPosition);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// A looping track keeps mContinueOnResume set, so it can still resume after a container
		// pause.
		if (!mediaPlayer.isLooping())
		{
			mContinueOnResume = false;
		}

		updateIcons();
	}

	/**
	 * Formats as [h:]m:ss with only the seconds zero-padded: 65000 ms gives 1:05, and 3725000 ms
	 * gives 1:2:05.
	 */
	public String milliSecondsToTimer(long milliseconds)
	{
		String finalTimerString = "";
		String secondsString = "";

		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		if (hours > 0)
		{
			finalTimerString = hours + ":";
		}

		if (seconds < 10)
		{
			secondsString = "0" + seconds;
		}
		else
		{
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		return finalTimerString;
	}
	/**
	 * Works in whole seconds. Example: 30500 of 120000 ms gives 30 / 120 * 100 = 25.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration)
	{
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		return percentage.intValue();
	}

	/**
	 * Inverse of getProgressPercentage, also in whole seconds. Example: progress 50 of 245500 ms
	 * uses 245 s, gives 122.5, truncates to 122 and returns 122000 ms.
	 */
	public int progressToTimer(int progress, int totalDuration)
	{
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Refreshes the elapsed and remaining time, the progress and the icon, then reschedules
	 * itself. It removes itself before posting, so only one run stays pending even though
	 * initView, startMusic and continuePlayingIfNecessary also call run directly.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			Logger.v("aetrace.audio", "mUpdateTimeTask.run");
			long totalDuration = 0;
			long currentPosition = 0;

			try
			{
				// If the player is in an invalid state, both values stay 0. The labels then show
				// 0:00, and 0 of 0 seconds yields NaN, which intValue turns into progress 0.
				totalDuration = mMediaPlayer.getDuration();
				currentPosition = mMediaPlayer.getCurrentPosition();
			}
			catch (IllegalStateException e)
			{
				Logger.v("aetrace.audio", "mUpdateTimeTask.run exception");
			}

			tvStartTime.setText("" + milliSecondsToTimer(currentPosition));
			tvEndTime.setText("" + milliSecondsToTimer(totalDuration - currentPosition));

			int progress = getProgressPercentage(currentPosition, totalDuration);
			sbProgress.setProgress(progress);

			// Running this thread again after 1000 milliseconds
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 1000);

			// update play/pause icon
			updateIcons();
		}
	};
}
