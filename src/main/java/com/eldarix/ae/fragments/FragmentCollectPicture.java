/*
 * Lets the user supply one picture from the gallery or the camera, previews a downscaled copy and
 * submits its Uri. The choose button opens a dialog whose two buttons start a pick or capture
 * activity. onActivityResult turns the result into a content Uri and decodes a thumbnail with
 * decodeUri. It then shows the thumbnail, sets allowContinue and brings the accept button to full
 * opacity. The continue click sends selectedImage through CompleteActionHelper on the thread-pool
 * executor.
 */
package com.eldarix.ae.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchedDataListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FragmentCollectPicture extends FragmentMainWithContinueButton implements FetchedDataListener {

	/**
	 * Request codes for the two sources; onActivityResult handles both in the same branch.
	 */
	private static final int SELECT_PHOTO = 1004;
	private static final int CAMERA_PIC_REQUEST = 1005;
	private ImageView imgTop;
	private WebTextView tvDescription;
	private ImageView btnChoose;
	private ImageView imgPreview;
	private Button btnAccept;
	/**
	 * Static, so the most recently decoded preview is shared by all instances of this fragment.
	 */
	private static Bitmap yourSelectedImage;
	private Uri selectedImage;
	float scale = 0;
	int thumbPixels = 0;
	/**
	 * thumbSize and paddingSize are in density-independent units and are converted to pixels in
	 * setupLayout.
	 */
	int thumbSize = 200;
	int paddingPixels = 0;
	int paddingSize = 10;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_collect_picture,container,false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		setupLayout();
		loadAction();
		
		return mView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupLayout() {
		scale = getResources().getDisplayMetrics().density;
		// This rounds to the nearest pixel. At density 2.0, 200 * 2 + 0.5 = 400.5, which becomes
		// 400. At density 1.5, padding is 10 * 1.5 + 0.5 = 15.5, which becomes 15.
		thumbPixels = (int) (thumbSize * scale + 0.5f);
		paddingPixels = (int) (paddingSize * scale + 0.5f);
		// Continue stays blocked until onActivityResult has decoded a picture.
		allowContinue = false;
		imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
		tvDescription = (WebTextView) mView.findViewById(R.id.tvDescription);
		btnChoose = (ImageView) mView.findViewById(R.id.btnChoose1);
		btnAccept = (Button) mView.findViewById(R.id.btnAccept);
		imgPreview = (ImageView) mView.findViewById(R.id.imgPreview1);
		// setBackground requires API 16, hence the TargetApi annotation on this method.
		btnChoose.setBackground(GlobalHelper.getButtonBackgroundFromAction(mLoadedAction));
	    btnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPictureDialog();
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
		// The accept button stays dimmed at 0.4 until onActivityResult sets it to 1.
		btnAccept.setAlpha(0.4f);
	}
	
	@Override
	public void onClick(View v) {
		
		super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());
		
		new CompleteActionHelper.SendDataAndCompleteActionTask(mBranchForAction,
				mLoadedAction,this,selectedImage)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * Opens the same chooser dialog as the choose button does.
	 */
	public void startPhotoPicker(View v) {
		showPictureDialog();
	}

	private void showPictureDialog() {
	    // Each dialog button starts its activity and then dismisses the dialog, so only one
	    // request is made per dialog.
	    final Dialog dialog = new Dialog(getActivity());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_picture);
	    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	    Button btnGallery = (Button) dialog.findViewById(R.id.btn_gallery);
	    btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPhotoPicker();
				dialog.dismiss();
	        }
	    });
	    
		Button btnCamera = (Button) dialog.findViewById(R.id.btn_camera);
	    btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCameraPicker();
				dialog.dismiss();
	        }
	    });

	    dialog.show();
	}
	
	private void startPhotoPicker() {
		Logger.i("aetrace", "start photo picker");
		// Its result arrives in onActivityResult with SELECT_PHOTO, normally carrying the picked
		// item's Uri as data.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);		
	}

	private void startCameraPicker() {
	    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // The camera writes the full image to this file. onActivityResult treats a null result
	    // intent as this case and reads the same path.
	    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalHelper.filePathForCameraActivityResult())));
	    startActivityForResult(i, CAMERA_PIC_REQUEST);
	}

	/**
	 * A BitmapDrawable returns its own bitmap object. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size, which must be positive for createBitmap to succeed.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap;
	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }
	    return bitmap;
	}

    /**
     * Decodes in two passes, first bounds only and then sampled, so the full-size image is never
     * loaded. A null Uri yields a blank 200x200 bitmap. A missing source throws
     * FileNotFoundException from openInputStream.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
    	// Decode image size
    	BitmapFactory.Options o = new BitmapFactory.Options();
    	o.inJustDecodeBounds = true;
    	Bitmap bitmap;
    	if (selectedImage == null) {
    		Logger.i("decodeURI", "selected image is null !!!!");
    		bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    	} else {
        	InputStream boundsStream = getActivity().getContentResolver().openInputStream(selectedImage);
        	try {
        		BitmapFactory.decodeStream(boundsStream, null, o);
        	} finally {
        		closeStream(boundsStream);
        	}

	    	// Find the correct scale value. It should be the power of 2.
	    	final int REQUIRED_SIZE = 200;
	    	// If the bounds pass cannot read the image, the sizes are -1, the loop breaks at once
	    	// and scale stays 1.
	    	int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    	int scale = 1;
	    	// Halves while both halves stay at least 200. Trace for 1600x1200: 800x600 gives scale
	    	// 2, 400x300 gives 4, then 150 < 200 stops the loop. The picture is decoded at about
	    	// 400x300.
	    	while (true) {
	    		if (width_tmp / 2 < REQUIRED_SIZE
	    				|| height_tmp / 2 < REQUIRED_SIZE) {
	    			break;
	    		}
	    		width_tmp /= 2;
	    		height_tmp /= 2;
	    		scale *= 2;
	   		}

	    	// Decode with inSampleSize
	    	BitmapFactory.Options o2 = new BitmapFactory.Options();
	    	o2.inSampleSize = scale;
	    	// The stream is reopened because the bounds pass consumed the first one.
	    	InputStream sampledStream = getActivity().getContentResolver().openInputStream(selectedImage);
	    	try {
	    		// decodeStream returns null if the data cannot be decoded, and that null is what
	    		// the preview receives.
	    		bitmap = BitmapFactory.decodeStream(sampledStream, null, o2);
	    	} finally {
	    		closeStream(sampledStream);
	    	}
    	}
    	
    	return bitmap;
	}

	/**
	 * Null is ignored, and close failures are only printed, so they never replace the decode
	 * result or its exception.
	 */
	private static void closeStream(InputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (imageReturnedIntent != null) {
			Logger.i("activityResult", "imageIntent first: "+imageReturnedIntent.getData());
		}

		switch(requestCode) { 
	    case SELECT_PHOTO:
	    case CAMERA_PIC_REQUEST:
	        if(resultCode == Activity.RESULT_OK){  
	        	// This is the camera's target file, used only when no result intent comes back.
	        	File fi = new File(GlobalHelper.filePathForCameraActivityResult());

				try {
					// A null intent means a camera capture. The file is inserted into MediaStore
					// so it has a content Uri like a gallery pick.
					if (imageReturnedIntent == null) {
						selectedImage = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getApplicationContext().getContentResolver(), fi.getAbsolutePath(), null, null));
					} else {
						selectedImage = imageReturnedIntent.getData();
					}
					yourSelectedImage = decodeUri(selectedImage);
					tvDescription.setVisibility(View.GONE);
					imgPreview.setVisibility(View.VISIBLE);
					imgPreview.setImageBitmap(yourSelectedImage);		
					imgPreview.setAdjustViewBounds(true);
					imgPreview.setMaxHeight(thumbPixels);
					imgPreview.setMaxWidth(thumbPixels);
					imgPreview.setMinimumHeight(thumbPixels);
					imgPreview.setMinimumWidth(thumbPixels);
					imgPreview.setScaleType(ScaleType.FIT_CENTER);
					// The right padding is the full amount and the other sides half. At density
					// 1.5 that is 7, 7, 15, 7 pixels.
					imgPreview.setPadding(paddingPixels/2, paddingPixels/2, paddingPixels, paddingPixels/2);
					allowContinue = true;
					btnAccept.setAlpha(1);
					// The temporary camera file is removed after its contents are decoded. For a
					// gallery pick the file may not exist, and delete simply returns false.
					fi.delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	        }
	        break;
	    }
	}
}
