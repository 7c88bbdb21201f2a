/*
 * Lets the user pick one audio item from the media library, plays it in a VideoView with playback
 * controls, and submits its Uri. The choose button starts the picker. onActivityResult stores the
 * returned Uri, hides the description and starts playback. It then sets allowContinue and brings
 * the accept button to full opacity. The continue click sends selectedSound through
 * CompleteActionHelper on the thread-pool executor.
 */
package com.eldarix.ae.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class FragmentCollectSound extends FragmentMainWithContinueButton implements FetchedDataListener {

	/**
	 * Request code matched in onActivityResult to recognise the picker's result.
	 */
	private static final int SELECT_SOUND = 1007;
	private ImageView imgTop;
	private WebTextView tvDescription;
	private ImageView btnChoose;
	private Button btnAccept;
	private Uri selectedSound;
	private VideoView videoPreview;
	float scale = 0;
	int thumbPixels = 0;
	int thumbSize = 200;
	int paddingPixels = 0;
	int paddingSize = 10;
	/**
	 * Static, so the flag is shared by all instances; setupLayout resets it to false for each new
	 * view.
	 */
	static boolean hasSound = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_collect_sound,container,false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		setupLayout();
		loadAction();
		
		return mView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupLayout() {
		scale = getResources().getDisplayMetrics().density;
		// The same rounding to the nearest pixel as elsewhere: at density 2.0, 200 becomes 400 and
		// 10 becomes 20.
		thumbPixels = (int) (thumbSize * scale + 0.5f);
		paddingPixels = (int) (paddingSize * scale + 0.5f);
		hasSound = false;
		imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
		tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
		btnChoose = (ImageView) mView.findViewById(R.id.btnChoose1);
		btnAccept = (Button) mView.findViewById(R.id.btnAccept);
		// Continue stays blocked until a sound has been picked.
		allowContinue = false;
		videoPreview = (VideoView) mView.findViewById(R.id.videoPreview1);
		// setBackground requires API 16, hence the TargetApi annotation on this method.
		btnChoose.setBackground(GlobalHelper.getButtonBackgroundFromAction(mLoadedAction));
	    btnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	startSoundPicker();
	        }
	    });
	}

	private void loadAction(){
		super.setupAction();
		
		Logger.i("aetrace", "fieldtype1: "+mLoadedAction.getActionConfig().getFieldtype1());
		Logger.i("aetrace", "file1_type: "+mLoadedAction.getActionConfig().getFile1_type());
		 
		tvDescription.setupMessageFromAction(mLoadedAction, getActivity(), "center");
		if (mLoadedAction.getActionConfig().getImagePortrait().length() > 0) {
			GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
			imgTop.setVisibility(View.VISIBLE);
		}
		// The accept button stays dimmed at 0.4 until a sound is picked.
		btnAccept.setAlpha(0.4f);
	}
	
	@Override
	public void onClick(View v) {
		super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
		
		new CompleteActionHelper.SendDataAndCompleteActionTask(mBranchForAction,
				mLoadedAction,this,selectedSound)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void startSoundPicker() {
		Logger.i("aetrace", "start sound picker");
	    // Picks from the external audio collection; the chosen item's Uri comes back as the result
	    // data.
	    Intent i1 = new Intent(Intent.ACTION_PICK , android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	    startActivityForResult( i1 , SELECT_SOUND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (imageReturnedIntent != null) {
			Logger.i("activityResult", "imageIntent first: "+imageReturnedIntent.getData());
		}

		switch(requestCode) { 
	    case SELECT_SOUND:
	        // Both a success code and a non-null intent are required. A cancelled or empty result
	        // leaves the previous selection and continue state unchanged.
	        if(resultCode == Activity.RESULT_OK && imageReturnedIntent != null){  
	        	selectedSound = imageReturnedIntent.getData();
	        	Logger.i("aetrace", "selectedSound: " + selectedSound);
	        
	        	// The MediaController gives the preview play, pause and seek controls.
	        	MediaController mc = new MediaController(getActivity());
	        	tvDescription.setVisibility(View.GONE);
	        	videoPreview.setVisibility(View.VISIBLE);
	        	videoPreview.setMediaController(mc);
	        	videoPreview.setVideoURI(selectedSound);
	        	videoPreview.start();
	        	videoPreview.requestFocus();
	        	// Places the VideoView's surface above the window so the preview is not hidden by
	        	// other views.
	        	videoPreview.setZOrderOnTop(true);
	        	hasSound = true;
	        	allowContinue = true;
	        	btnAccept.setAlpha(1);
	        }
	        break;
	    }
	}
}
