/*
 * Lets the user pick a video from another app, previews it, and sends its Uri to complete the
 * action. onCreateView runs setupLayout, which finds the views and wires the choose button to
 * startVideoPicker. It then runs loadAction, which fills in the description and optional portrait
 * and dims the accept button. The pick comes back through onActivityResult, which stores the Uri,
 * replaces the description with a playing preview and opens the continue flag. onClick then passes
 * the stored Uri to a background task, with the branch, the action and this fragment as listener.
 */
package com.eldarix.ae.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchedDataListener;

public class FragmentCollectVideo extends FragmentMainWithContinueButton implements FetchedDataListener, View.OnClickListener {
	
	/**
	 * Request code sent with the picker intent and matched in onActivityResult to recognise that
	 * intent's result.
	 */
	private static final int SELECT_VIDEO = 1006;
	/**
	 * Because this is static, it is shared by every instance of this fragment; it is set once a
	 * pick succeeds.
	 */
	static boolean hasVideo = false;

    private WebTextView tvDescription;
    private VideoView videoPreview;
	private ImageView imgTop;
    private ImageView btnChoose;
    private Uri selectedVideo;
    private Button btnAccept;

    // dynamic properties
    float scale = 0;
    int thumbPixels = 0;
    int thumbSize = 200;
    int paddingPixels = 0;
    int paddingSize = 10;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = (ViewGroup) inflater.inflate(R.layout.fragment_collect_video, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		setupLayout();
		loadAction();
		
		return mView;

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupLayout() {

		// Convert thumb and padding sizes from dp to pixels
		scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5 this gives
		// 300 and a padding of 15; at density 1.33, 266.5 becomes 266 and 13.8 becomes 13.
		thumbPixels = (int) (thumbSize * scale + 0.5f);
		paddingPixels = (int) (paddingSize * scale + 0.5f);

		imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
	    tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
		btnChoose = (ImageView) mView.findViewById(R.id.btnChoose1);
		btnAccept = (Button) mView.findViewById(R.id.btnAccept);

		// Continue button inhibited until action complete
		allowContinue = false;

		videoPreview = (VideoView) mView.findViewById(R.id.videoPreview1);

		// Styles the choose button from the action through GlobalHelper.
		btnChoose.setBackground(GlobalHelper.getButtonBackgroundFromAction(mLoadedAction));
		btnChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startVideoPicker();
			}
		});

	}
	
	private void loadAction() {

		super.setupAction();
		Logger.i("aetrace", "fieldtype1: "+mLoadedAction.getActionConfig().getFieldtype1());
		Logger.i("aetrace", "file1_type: "+mLoadedAction.getActionConfig().getFile1_type());

        tvDescription.setupMessageFromAction(mLoadedAction, getActivity(), "center");

        if (mLoadedAction.getActionConfig().getImagePortrait().length() > 0) {

            GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
            imgTop.setVisibility(View.VISIBLE);
		}

        // The button stays dimmed until a video is picked; onActivityResult then raises it to full
        // opacity.
        btnAccept.setAlpha((float)0.4);

    }
	
	@Override
	public void onClick(View v) {

		super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());

		// Runs on the shared thread pool, so the upload does not wait behind other AsyncTasks.
		new CompleteActionHelper.SendDataAndCompleteActionTask(
                mBranchForAction, mLoadedAction, this, selectedVideo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private void startVideoPicker() {
		
		Logger.i("aetrace", "start video picker");
		
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("video/*");
		// The result is delivered to this fragment's onActivityResult with SELECT_VIDEO as the
		// request code.
		startActivityForResult(photoPickerIntent, SELECT_VIDEO);

	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		if (imageReturnedIntent != null) {
			Logger.i("activityResult", "imageIntent first: "+imageReturnedIntent.getData());
		}
		
		switch(requestCode) { 

			case SELECT_VIDEO:

				// A cancelled pick or a missing intent leaves the earlier selection, preview and
				// continue state as they were.
				if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {

                    selectedVideo = imageReturnedIntent.getData();
                    Logger.i("aetrace", "selectedVideo: "+selectedVideo);

                    MediaController mc = new MediaController(getActivity());

                    // The description is hidden so the preview takes its place, and the
                    // MediaController gives the preview playback controls.
                    tvDescription.setVisibility(View.GONE);
                    videoPreview.setVisibility(View.VISIBLE);
                    videoPreview.setMediaController(mc);
                    videoPreview.setVideoURI( selectedVideo );
                    videoPreview.start();
                    videoPreview.requestFocus();

                    hasVideo = true;
                    allowContinue = true;

                    btnAccept.setAlpha((float)1.0);
				}
			break;
		}
	}
	
} // end class
