/*
 * A LinearLayout that renders a main menu model as image entries or icon-and-text entries, laid
 * out vertically or horizontally as the style says. setupFromMainMenu builds the children, wires
 * each one to the listener and records every item's view in the caller's onClickMap. When the menu
 * is horizontal and every item is an image, the scaleImages flag is set. onMeasure then computes
 * one shared height so that the images, scaled to it, span the measured width. lastWidth remembers
 * the width already handled, so repeated measure passes do not redo the work.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldarix.ae.helpers.AssetsManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.MainMenu;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.StyleItem;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AEMainMenu extends LinearLayout {
	
	/**
	 * True only for a horizontal menu whose items are all images; read by scaleImages.
	 */
	private boolean scaleImages = false;
	private boolean isHorizontal = false;
	/**
	 * Width last scaled for; 0 until a scaling pass completes.
	 */
	private int lastWidth = 0;

	public AEMainMenu(Context context) {
		super(context);
		
		
	}
	
	public void setupFromMainMenu(MainMenu menu, StyleItem si, final MainMenuListener listener, Map<MainMenuItem, View> onClickMap) {
		
		if(menu != null) {

            // A null style gives a vertical menu.
            isHorizontal = (si != null && si.isHorizontal());

            if(isHorizontal) {
				this.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				this.setOrientation(LinearLayout.VERTICAL);
			}
			
			// The menu's own layout params, given the style margins; for a scaled menu the height
			// is set to 0 below until onMeasure computes it.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			StyleHelper.setMarginsFromStyle(layoutParams, si);
			scaleImages = false;
			boolean hasTextItem = false;
			
			for(final MainMenuItem item : menu.getItems()) {
				printMenuItem(item);

				// A non-empty image makes the item a single image view; otherwise it becomes an
				// icon plus a text label.
				if(!item.getImage().equals("")) {
					Logger.i("aetrace", "AMENU we have image: "+item.getImage());

					AEImageView ivArticle = new AEImageView(this.getContext(), item.getImage());
					ivArticle.setAdjustViewBounds(true);

					boolean cropToCircle = false;

					if(si != null) {
						cropToCircle = si.hasCropToCircle();
					}

					GlobalHelper.getImageFromPathForView(item.getImage(), ivArticle, null, cropToCircle);
	
					setItemClickListener(ivArticle, item, listener);
					// Recorded so the caller can find the view that opens each item.
					onClickMap.put(item, ivArticle);

					// setting separate margins for individual image views, based on children style data
					LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					if(si != null && si.getChildrenStyle() != null) {
						StyleHelper.setMarginsFromStyle(ivParams, si.getChildrenStyle());
					}

					ivArticle.setLayoutParams(ivParams);

					if(isHorizontal) {
						/*
							when laying out horizontal images, all of them are scaled to the same height
							so that together they fill out the full width (done in onMeasure)
						 */

						this.scaleImages = true;
					}

					addView(ivArticle);
				} else {
					Logger.i("aetrace", "AMENU we dont have image, will show text: "+item.getText());
					// One text item anywhere in the menu disables image scaling for the whole menu
					// after the loop.
					hasTextItem = true;

					LinearLayout iconAndText = new LinearLayout(this.getContext());
					this.setItemClickListener(iconAndText, item, listener);
					onClickMap.put(item, iconAndText);

					if(!isHorizontal) {
						LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						if(si != null && si.getChildrenStyle() != null) {
							StyleHelper.setMarginsFromStyle(ivParams, si.getChildrenStyle());
						}
						iconAndText.setLayoutParams(ivParams);
					} else {
						LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
						// Integer division spreads the weight evenly: with 3 items each text entry
						// gets weight 33, and entries in a horizontal menu share the width by
						// these weights.
						tvParams.weight = 100 / menu.getItems().size();
						iconAndText.setLayoutParams(tvParams);
					}

					ImageView imageView = new ImageView(getContext());
					GlobalHelper.getImageFromPathForView(item.getIcon(), imageView, null, false);

					// Fixed 28×24 dp icon with a 22 dp left inset, converted to device pixels.
					LayoutParams imgParams = new LinearLayout.LayoutParams(GlobalHelper.dipToDevicePixels(28),GlobalHelper.dipToDevicePixels(24));
					imgParams.setMargins(GlobalHelper.dipToDevicePixels(22), 0, 0, 0);
					iconAndText.addView(imageView, imgParams);

					TextView textView = new TextView(getContext());
					// Sets vertical centring on the menu itself, not on the text view.
					this.setGravity(Gravity.CENTER_VERTICAL);
					textView.setText(item.getText());


					LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					textViewParams.setMargins(GlobalHelper.dipToDevicePixels(10), 0, 0, 0);

					iconAndText.addView(textView, textViewParams);

					addView(iconAndText);
					
				}
			}
			
			if(hasTextItem) {
				scaleImages = false;
			}

			// This is true only for a horizontal menu made only of image items.
			if(scaleImages) {
				// defining initial height state of 0, which will be adjusted in onMeasure
				layoutParams.height = 0;
			}
			
			setLayoutParams(layoutParams);
		}
	}
	
	/*
	 * 
	 * In cases where we have images laid out horizontally on a main menu, we determine the common height
	 * of the images from the sum of all their width:height ratios (margins included), so that the
	 * scaled images together fill out the container width.
	 * 
	 */
	private void scaleImages(int containerWidth) {
		// Skips the work once this width has been handled, which also stops the requestLayout
		// below from looping back through onMeasure.
		if(scaleImages && lastWidth != containerWidth) {
	
			double xySum = 0;
			int contributingImages = 0;
			
			for(int i = 0; i < this.getChildCount(); i++) {
				if(this.getChildAt(i) instanceof AEImageView) {
					AEImageView iv = (AEImageView)this.getChildAt(i);
					int height = 0;
					int width = 0;
					
					if(iv.getDrawable() != null) {
						// if we have a drawable, its intrinsic size is known
						height = iv.getDrawable().getIntrinsicHeight();
						width = iv.getDrawable().getIntrinsicWidth();
					} else {
						// Without a drawable, the size comes from the asset by name. With no known
						// size the image does not count, and this width is tried again on a
						// later measure.
						Point p = AssetsManager.getImageSizeForAsset(iv.assetName);

                        if(p != null) {
                            width = p.x;
                            height = p.y;
                        }
					}
					
					
					// Drawables without an intrinsic size report -1, so only positive heights
					// count towards the sum.
					if(height != 0 ) {
						int margins = 0;

						if(iv.getLayoutParams() != null && iv.getLayoutParams() instanceof MarginLayoutParams) {
							margins = ((MarginLayoutParams)iv.getLayoutParams()).rightMargin;
							margins += ((MarginLayoutParams)iv.getLayoutParams()).leftMargin;
						}

						// Each image contributes its width, plus its left and right margins, per
						// unit of height; a 200×100 image with 10 px margins on each side gives
						// 2.2.
						double xy = (width+margins)/(double)height;
						
						if(height > 0) {
							xySum += xy;
							contributingImages++;
						}
					}
				}
			}
			
			if(contributingImages > 0) {
				// Scaling happens only when every child is an image with a known size; otherwise
				// lastWidth stays unchanged and the next measure pass tries again.
				if(contributingImages == this.getChildCount() ) {
					lastWidth = containerWidth;
					// Height is the measured width divided by the ratio sum, truncated, plus half
					// a pixel per image. Two images of 200×100 and 300×100 without margins in a
					// 1000 px menu give 1000/5 = 200, plus 1.0, so 201.
					double bestFittingHeightForFullWidth = (int)(this.getMeasuredWidth()/xySum) + contributingImages*0.5;
					
					for(int i = 0; i < this.getChildCount(); i++) {
						ImageView iv = (ImageView)this.getChildAt(i);
						
						if(iv.getDrawable() != null) {
							double initialWidth = iv.getDrawable().getIntrinsicWidth();
							double initialHeight = iv.getDrawable().getIntrinsicHeight();

							ViewGroup.LayoutParams ivParams = iv.getLayoutParams();

							if(ivParams == null) {
								ivParams = new LinearLayout.LayoutParams(0, 0);
							}

							// Width keeps the drawable's aspect ratio at the shared height: the
							// 200×100 image above becomes 402×201 and the 300×100 one becomes
							// 603×201.
							ivParams.width = (int)(bestFittingHeightForFullWidth/initialHeight*initialWidth);
							ivParams.height = (int)bestFittingHeightForFullWidth;

							iv.setLayoutParams(ivParams);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}

					// we also need to set the linearlayout to the computed height

					ViewGroup.LayoutParams params = this.getLayoutParams();
					// The menu itself takes the full width and the computed height, replacing the
					// 0 set in setupFromMainMenu.
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					params.height = (int)bestFittingHeightForFullWidth;
					
					this.setLayoutParams(params);
					this.requestLayout();

				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured height from the previous pass, read before super overwrites it, used only to
		// log a change.
		int bHeight = getMeasuredHeight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Scaling needs a real width, so a pass with zero width is skipped.
		if(getMeasuredWidth() > 0 && isHorizontal) {
			// actually doing the height scaling based on horizontal width where applicable
			scaleImages(getMeasuredWidth());
		}

		int aHeight = getMeasuredHeight();
		
		if(bHeight != 0 && bHeight != aHeight) {
			Logger.d("ae.ui", "onMeasure("+this.getChildCount()+") height changed:" + bHeight + "->" + aHeight);
		}
	}
	
	
	private void printMenuItem(MainMenuItem item) {
		Logger.i("aetrace", "AMENU =====================================================");
		Logger.i("aetrace", "AMENU menu item "+item.getId()+" action: "+item.getAction());
		Logger.i("aetrace", "AMENU menu item "+item.getId()+" actionConfig: "+item.getAction_config());
		Logger.i("aetrace", "AMENU menu item "+item.getId()+" text: "+item.getText());
		Logger.i("aetrace", "AMENU menu item "+item.getId()+" icon: "+item.getIcon());
		Logger.i("aetrace", "AMENU menu item "+item.getId()+" image: "+item.getImage());

        Logger.i("aetrace", "AMENU menu item "+item.getId()+" fallback id: "+item.getFallback_id());
	}
	
	
	private void setItemClickListener(final View sender, final MainMenuItem item, final MainMenuListener listener) {
		// Only a weak reference is held, so the click handler does not keep the listener
		// reachable; once the listener is collected, clicks do nothing.
		final WeakReference<MainMenuListener> wListener = new WeakReference<MainMenuListener>(listener);
		
		sender.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(wListener.get() != null) {
					wListener.get().openMenuItem(item, v, null);
				}
			}
		});
		
	}
}
