/*
 * Holds one media feed entry: a title, date, image URL and video URL fixed at construction, plus a
 * bitmap that can be attached later.
 */
package com.eldarix.ae.models;

import android.graphics.Bitmap;

public class MediaFeedItem {
	
	private String title;
	private String date;
	private String imageURL;
	private String videoURL;
	
	/**
	 * The constructor does not set this field, so it stays null until setBitmap is called.
	 */
	private Bitmap bitmap;

	public MediaFeedItem(String title, String date, String imageURL, String videoURL) {
		this.title = title;
		this.date = date;
		this.imageURL = imageURL;
		this.videoURL = videoURL;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
