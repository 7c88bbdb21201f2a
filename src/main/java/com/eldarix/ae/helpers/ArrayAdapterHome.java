/*
 * Base array adapter for home lists that adds an image-loading helper: both overloads hand the
 * file name and ImageView to GlobalHelper.getImageFromPathForView, and the shorter one passes no
 * progress bar.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

public abstract class ArrayAdapterHome<T> extends ArrayAdapter<T> {

	public ArrayAdapterHome(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
	
	protected void getImageForBackground(String imageFile, ImageView imgView) {		
		getImageForBackground(imageFile,imgView,null);			
	}
	protected void getImageForBackground(String imageFile, ImageView imgView, ProgressBar progressBar) {
		GlobalHelper.getImageFromPathForView(imageFile,imgView,progressBar);
	}

	
}
