/*
 * A RelativeLayout holding a horizontal ProgressBar, whose track and progress layers are built
 * from bitmaps, with a text label over it. setupFromViewItem reads the item's value and style and
 * sets a bordered background. It loads the track and progress images asynchronously or makes
 * one-pixel-wide solid colour bitmaps, then adds the bar and the label.
 * updateProgressBarFromImages is called at the end of setup and from each image callback. It shows
 * the bar only once both bitmaps exist, then builds a layered drawable through
 * buildProgressBarDrawables and applies the stored progress value.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The idea of this is to act as a separate construct, for the case where
 * images are not being used, but instead masked values with solid colouring.
 * in this case we construct an image in prg element.
 */

public class AEProgressBar extends RelativeLayout {
    private Bitmap trackImage;
    private Bitmap progressImage;
    /**
     * Progress in the range 0..100, held until the bar can be drawn with both images.
     */
    private int progressValue;
    StyleItem style;
    ProgressBar progressBar;

    public AEProgressBar(Context context) {
        super(context);
    }

    public void setupFromViewItem(ArticleViewItem item) {
        style = item.getFinalStyle();

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Content is read as a fraction, so "0.42" becomes 42 out of a maximum of 100.
        int progress = (int)(GlobalHelper.toFloat(item.getContent()) * 100f);
        // Stays 0 until updateProgressBarFromImages applies progressValue.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressValue = progress;

        LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(progressParams);

        StyleHelper.setHeightFromStyle(progressBar, style);
        /*
            we hide the progress bar initially, so that a half set progressbar
            is not shown while we are waiting for images
         */

        progressBar.setVisibility(INVISIBLE);

        StyleHelper.setBackgroundStyle(progressBar, style);

        setClipToPadding(true);
        setClipChildren(true);

        // Border thickness defaults to 1 dp unless the style gives a positive width.
        int borderWidth = GlobalHelper.dipToDevicePixels(1);

        if(style.getBorderWidthInPixels() > 0) {
            borderWidth = style.getBorderWidthInPixels();
        }

        /*
            allowing to draw a border outside the content
         */
        if(style.getBorderColor() != null) {
            // The padding leaves a ring of this layout's background visible around the bar;
            // filling that background with the border colour draws the border outside the content.
            setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            GradientDrawable shapeBackground = new GradientDrawable();

            if(style.getRadiusInPixels() > 0) {
                shapeBackground.setCornerRadius(style.getRadiusInPixels());
            }

            shapeBackground.setColor(style.getBorderColor());

            setBackground(shapeBackground);
        }

        int progressHeight = 40;

        if(this.style != null) {
            // A height of 0 or less suppresses the colour bitmaps below.
            progressHeight = style.getHeightInPixels(); //todo scale to non pixel stuff
        }

        String progressIMage = item.getProgressImage();

        if(progressIMage.length() > 0) {
            // The result arrives through the observer; only bitmaps are handled, and GIF results
            // are ignored.
            GlobalHelper.getImageFromPath(progressIMage, false,
                    0, 0, new GlobalHelper.DownloadResTaskObserver() {
                @Override
                public void onImageAvailable(Bitmap bitmap, boolean didFallback) {
                    progressImage = bitmap;
                    updateProgressBarFromImages();
                }

                @Override
                public void onImageAvailable(GifDrawable bitmap, boolean didFallback) {}

            }, null);
        }

        String trackImg = item.getTrackImage();

        if(trackImg.length() > 0) {
            GlobalHelper.getImageFromPath(trackImg, false,
                    0, 0, new GlobalHelper.DownloadResTaskObserver() {
                        @Override
                        public void onImageAvailable(Bitmap bitmap, boolean didFallback) {
                            trackImage = bitmap;
                            updateProgressBarFromImages();
                        }

                        @Override
                        public void onImageAvailable(GifDrawable bitmap, boolean didFallback) {}

                    }, null);
        }
        

		Integer backGroundColor = item.getTrackColor();
		Integer progressColor = item.getProgressColor();
				
		// A grey default track is used only when neither a track colour nor a track image is
		// given.
		if(backGroundColor == null && item.getTrackImage().length() == 0 && progressHeight > 0) {
			backGroundColor = Color.rgb(183, 183, 183);
		}
		
		if(backGroundColor != null && progressHeight > 0) {
			// One pixel wide is enough because the shader repeats it across the full width.
			trackImage = Bitmap.createBitmap(1, progressHeight, Bitmap.Config.ARGB_8888);
			trackImage.eraseColor(backGroundColor);
		}
		
		if(progressColor != null && progressHeight > 0) {
			progressImage = Bitmap.createBitmap(1, progressHeight, Bitmap.Config.ARGB_8888);
			progressImage.eraseColor(progressColor);
		}
        
        addView(progressBar);
		TextView textView = new TextView(getContext());
		textView.setText(item.getTextContent());
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The label is centred vertically; its horizontal position follows the style's text
		// alignment, and any other alignment leaves it at the default left position.
		textParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

		if(style != null) {
			int gravity = style.getTextAlign();
			
			if(gravity == Gravity.CENTER_HORIZONTAL) {
				textParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
			} else if(gravity == Gravity.LEFT) {
				textParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			} else if(gravity == Gravity.RIGHT) {
				textParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
		}

        if(style != null) {
            // The padding string holds four whitespace-separated dp values in the order top,
            // right, bottom, left, such as "4 8 4 8"; any other count leaves the margins at zero.
            String[] marginList = style.getPadding().split("\\s+");

            if(marginList.length == 4) {
                Logger.i("aetrace", "AVIEW setting margins: "+marginList[0]+" "+marginList[1]+" "+marginList[2]+" "+marginList[3]);
                textParams.topMargin = GlobalHelper.dipToDevicePixels(GlobalHelper.toInt(marginList[0]));
                textParams.rightMargin = GlobalHelper.dipToDevicePixels(GlobalHelper.toInt(marginList[1]));
                textParams.bottomMargin = GlobalHelper.dipToDevicePixels(GlobalHelper.toInt(marginList[2]));
                textParams.leftMargin = GlobalHelper.dipToDevicePixels(GlobalHelper.toInt(marginList[3]));
            }
        }
		
		textView.setLayoutParams(textParams);
		addView(textView);

        // If both colour bitmaps are already set, the bar appears now; otherwise it waits for an
        // image callback.
        updateProgressBarFromImages();
    }


    /**
     * This method is called from setupFromViewItem, and possibly thereafter from the progress image/track image
     * success callback.
     */
    synchronized void updateProgressBarFromImages() {
        // nothing is shown until both the track and the progress image are available
        if(trackImage == null || progressImage == null) {
            return;
        }
        progressBar.setVisibility(VISIBLE);
        // Index 0 is the track and index 1 the progress layer, the order buildProgressBarDrawables
        // expects.
        Bitmap[] drawables = new Bitmap[] { trackImage, progressImage };
        int radius = 0;

        if(style != null) {
            radius = style.getRadiusInPixels();
        }

        Drawable progressDrawable = buildProgressBarDrawables(drawables, radius);

        progressBar.setProgressDrawable(progressDrawable);

        // Set after the new drawable is applied, so the progress layer's clip level reflects the
        // value.
        progressBar.setProgress(progressValue);
    }
    


	private Drawable buildProgressBarDrawables(Bitmap[] images, int radius) {
		// set IDs for android.R.id.background and .progress programmatically
		int[] androidIDs = new int[] { android.R.id.background, android.R.id.progress };

		// All eight corner radii are equal, so each layer is a uniformly rounded rectangle.
		float[] offsets = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

		final ShapeDrawable[] shapeDrawable = new ShapeDrawable[2];
        Drawable[] drawables = new Drawable[2];

		for (int i = 0; i < 2; i++) {
			shapeDrawable[i] = new ShapeDrawable(new RoundRectShape(offsets,
					null, null));

			// REPEAT tiles the bitmap horizontally and CLAMP repeats its edge rows beyond its
			// height, so a one-pixel-wide bitmap fills any width.
			BitmapShader bitmapShader = new BitmapShader(images[i],
					Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);

			

			shapeDrawable[i].getPaint().setShader(bitmapShader);

            if(i == 0) {
                drawables[0] = shapeDrawable[i];
            } else {
                // The progress layer is clipped from the left; ProgressBar sets its level from the
                // progress, so only the completed fraction shows.
                ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);
                drawables[1] = clipDrawable;
            }
		}

        LayerDrawable layerDrawable = new LayerDrawable(drawables);

		for (int id = 0; id < 2; id++) {
			 // These ids let ProgressBar find the track layer and the progress layer.
			 layerDrawable.setId(id, androidIDs[id]);
		}

        return layerDrawable;
	}
	
}
