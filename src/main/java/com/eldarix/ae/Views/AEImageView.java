/*
 * Image view that can draw a rounded or stroked border over its image, size itself from the
 * image's aspect ratio when adjust-view-bounds is on, and switch to a new bitmap with a flip or
 * fade animation. setBorder creates the gradient that onDraw paints on top of the image. Before a
 * drawable is loaded, measuring uses the recorded size of the named asset. changeSelectedState
 * toggles the item's selection, loads the matching image and hands it to startTransition.
 */
package com.eldarix.ae.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.percent.PercentLayoutHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.eldarix.ae.helpers.AssetsManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import pl.droidsonroids.gif.GifDrawable;

@SuppressLint("AppCompatCustomView")
public class AEImageView extends ImageView {
	/**
	 * Used by onMeasure to look up a size while no drawable is set; the (Context, String)
	 * constructor fills it.
	 */
	public String assetName;
	private GradientDrawable mGradient;
	/**
	 * Reused for each draw's clip bounds; setBorder allocates it together with mGradient, so
	 * onDraw only uses it once both exist.
	 */
	Rect bounds;
	/**
	 * Kept here because onMeasure needs the flag; the setAdjustViewBounds override keeps it
	 * current.
	 */
	boolean mAdjustViewBounds;

	public AEImageView(Context context, String assetName) {
		super(context);
		this.assetName = assetName;
	}

	public AEImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AEImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gradient is drawn after the image and sized to the canvas clip, so the stroke and
		// rounded corners lie over the picture.
		super.onDraw(canvas);

		if (mGradient != null) {
			canvas.getClipBounds(bounds);
			mGradient.setBounds(bounds);
			mGradient.draw(canvas);
		}
	}

	public void setBorder(StyleItem styleItem) {
		bounds = new Rect();
		// The fill is transparent so only the stroke shows. The stroke defaults to 1 dp when a
		// border color is set but no positive width is given.
		mGradient = new GradientDrawable();
		mGradient.setColor(Color.TRANSPARENT);
		if (styleItem.getRadiusInPixels() > 0) {
			mGradient.setCornerRadius(styleItem.getRadiusInPixels());
		}

		if (styleItem.getBorderColor() != null) {
			int borderWidth = GlobalHelper.dipToDevicePixels(1);
			if (styleItem.getBorderWidthInPixels() > 0) {
				borderWidth = styleItem.getBorderWidthInPixels();
			}
			mGradient.setStroke(borderWidth, styleItem.getBorderColor());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AEButtonHelper.beforeOnTouchEvent(this, event);
		boolean res = super.onTouchEvent(event);
		AEButtonHelper.afterOnTouchEvent(this, event);
		return res;
	}

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		mAdjustViewBounds = adjustViewBounds;
		super.setAdjustViewBounds(adjustViewBounds);
	}

	/**
	 * Height is capped by maxHeight, and width follows the drawable ratio, capped by the available
	 * width. For example, height 300 with a 400x200 drawable gives width 600, or 500 when
	 * widthSize is 500.
	 */
	private void measureWithFixedHeight(int heightSize, int drawableWidth, int drawableHeight, int widthSize) {
		int widthSize2;

		if (getMaxHeight() > 0) {
			heightSize = Math.min(heightSize, getMaxHeight());
		}

		widthSize2 = heightSize * drawableWidth / drawableHeight;

		if (widthSize > 0) {
			widthSize2 = Math.min(widthSize2, widthSize);
		}

		setMeasuredDimension(widthSize2, heightSize);
	}

	/**
	 * Height follows the drawable ratio for the given width. Under an AT_MOST limit with
	 * CENTER_CROP it takes the whole available height; otherwise the ratio height is capped by
	 * that limit and then by maxHeight. For example, width 600 with a 400x200 drawable gives 300,
	 * which becomes 250 under a limit of 250.
	 */
	private void measureWithFixedWidth(int widthSize, int drawableWidth, int drawableHeight, int heightSize, int heightMode) {
		int heightSize2 = widthSize * drawableHeight / drawableWidth;

		if (heightSize > 0) {
			if (heightMode == MeasureSpec.AT_MOST && this.getScaleType() == ScaleType.CENTER_CROP) {
				heightSize2 = heightSize;
			} else {
				heightSize2 = Math.min(heightSize2, heightSize);
			}
		}

		if (this.getMaxHeight() > 0) {
			heightSize2 = Math.min(heightSize2, this.getMaxHeight());
		}

		setMeasuredDimension(widthSize, heightSize2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mAdjustViewBounds) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		Drawable d = this.getDrawable();

		int intrinsicWidth;
		int intrinsicHeight;

		// Before the image loads, the asset's recorded size supplies the aspect ratio, so the view
		// can reserve the right space. If neither is known, default measuring applies.
		if (d == null) {
			Point size = AssetsManager.getImageSizeForAsset(assetName);

			if (size == null) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			intrinsicWidth = size.x;
			intrinsicHeight = size.y;
		} else {
			intrinsicWidth = d.getIntrinsicWidth();
			intrinsicHeight = d.getIntrinsicHeight();
		}

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		// -1 means no fixed size. MATCH_PARENT and WRAP_CONTENT are negative too, so only explicit
		// pixel sizes count as fixed.
		int layoutParamsHeight = -1;
		int layoutParamsWidth = -1;

		if (getLayoutParams() != null) {
			layoutParamsHeight = getLayoutParams().height;
			layoutParamsWidth = getLayoutParams().width;

			// A percent width above 0.99, that is full width, is treated as unset so the height
			// can still follow the image ratio.
			if (this.getLayoutParams() instanceof PercentLayoutHelper.PercentLayoutParams) {
				PercentLayoutHelper.PercentLayoutParams pParams = (PercentLayoutHelper.PercentLayoutParams) getLayoutParams();
				if (pParams.getPercentLayoutInfo().widthPercent > 0.99) {
					layoutParamsWidth = -1;
				}
			}
		}

		// Do we have an overridden width/height?
		if (layoutParamsHeight >= 0 && layoutParamsWidth >= 0) {
			// Yes - we know exactly what needs to be done
			setMeasuredDimension(layoutParamsWidth, layoutParamsHeight);
		} else if (layoutParamsHeight >= 0) {
			// Width is undefined
			if (widthMode != MeasureSpec.EXACTLY) {
				measureWithFixedHeight(layoutParamsHeight, intrinsicWidth, intrinsicHeight, widthSize);
			} else {
				setMeasuredDimension(widthSize, layoutParamsHeight);
			}

		} else if (layoutParamsWidth >= 0) {
			if (heightMode != MeasureSpec.EXACTLY) {
				measureWithFixedWidth(layoutParamsWidth, intrinsicWidth, intrinsicHeight, heightSize, heightMode);
			} else {
				setMeasuredDimension(layoutParamsWidth, heightSize);
			}
		} else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
			measureWithFixedHeight(heightSize, intrinsicWidth, intrinsicHeight, widthSize);
		} else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
			measureWithFixedWidth(widthSize, intrinsicWidth, intrinsicHeight, heightSize, heightMode);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Size and crop options are read from the final style before the item's selection is toggled.
	 * The image is then loaded from the item's content, and the transition runs only for a
	 * non-null bitmap; GIF results are ignored.
	 */
	public void changeSelectedState(final ArticleViewItem viewItem) {
		int width = 0;
		int height = 0;

		boolean cropToCircle = false;


		StyleItem styleItem = viewItem.getFinalStyle();
		
		if (styleItem != null) {
			cropToCircle = styleItem.hasCropToCircle();
			width = styleItem.getWidthInPixels();
			height = styleItem.getHeightInPixels();
		}

		viewItem.changeSelectedState();
		
		final AEImageView view = this;
		
		GlobalHelper.getImageFromPath(viewItem.getContent(), styleItem != null ? styleItem.filter : null, cropToCircle, width, height,
				new GlobalHelper.DownloadResTaskObserver() {
			@Override
			public void onImageAvailable(Bitmap bitmap, boolean wasDownloaded) {
				if (bitmap != null) {
					view.startTransition(viewItem.selected_transition, bitmap);
				}
			}

			@Override
			public void onImageAvailable(GifDrawable bitmap, boolean wasDownloaded) {

			}
		}, null);

	}

	/**
	 * Unknown or null transition names fall through to the fade.
	 */
	public void startTransition(String transition, final Bitmap newBitmap) {

		if ("none".equals(transition)) {
			setImageDrawable(new BitmapDrawable(getResources(), newBitmap));
			return;
		}

		if ("flip".equals(transition) || "flip-left".equals(transition)) {
			startTransitionFlipLeft(newBitmap);
			return;
		}

		if ("flip-top".equals(transition)) {
			startTransitionFlipTop(newBitmap);
			return;
		}

		if ("flip-bottom".equals(transition)) {
			startTransitionFlipBottom(newBitmap);
			return;
		}

		if ("flip-right".equals(transition)) {
			startTransitionFlipRight(newBitmap);
			return;
		}

		startTransitionFade(newBitmap);
	}

	/**
	 * Rotates to 90 degrees, where the view is edge-on, then swaps the image, jumps to 270 and
	 * finishes at 360, so the new image turns in after a 200 ms first half. Clearing the listener
	 * on the second step keeps the swap from running again when that step ends.
	 */
	public void startTransitionFlipLeft(final Bitmap newBitmap) {
		setRotationY(0.0f);
		this.animate()
				.rotationY(90)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						AEImageView.this.setImageDrawable(new BitmapDrawable(getResources(), newBitmap));
						AEImageView.this.setRotationY(270);
						AEImageView.this.animate().rotationY(360).setListener(null);
					}
				})
				.setDuration(200);
	}

	/**
	 * Same two-step flip, around the X axis.
	 */
	public void startTransitionFlipTop(final Bitmap newBitmap) {
		setRotationX(0.0f);
		this.animate()
				.rotationX(90)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						AEImageView.this.setImageDrawable(new BitmapDrawable(getResources(), newBitmap));
						AEImageView.this.setRotationX(270);
						AEImageView.this.animate().rotationX(360).setListener(null);
					}
				})
				.setDuration(200);
	}

	/**
	 * Mirror of the top flip using negative angles, so the view turns the other way.
	 */
	public void startTransitionFlipBottom(final Bitmap newBitmap) {
		setRotationX(0.0f);
		this.animate()
				.rotationX(-90)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						AEImageView.this.setImageDrawable(new BitmapDrawable(getResources(), newBitmap));
						AEImageView.this.setRotationX(-270);
						AEImageView.this.animate().rotationX(-360).setListener(null);
					}
				})
				.setDuration(200);
	}

	/**
	 * Mirror of the left flip using negative angles.
	 */
	public void startTransitionFlipRight(final Bitmap newBitmap) {
		setRotationY(0.0f);
		this.animate()
				.rotationY(-90)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						AEImageView.this.setImageDrawable(new BitmapDrawable(getResources(), newBitmap));
						AEImageView.this.setRotationY(-270);
						AEImageView.this.animate().rotationY(-360).setListener(null);
					}
				})
				.setDuration(200);
	}

	/**
	 * If an earlier fade left a TransitionDrawable, that drawable is reversed instead of showing
	 * newBitmap, so repeated calls switch between the first fade's two layers. Otherwise the
	 * current drawable and the new bitmap become the two layers and crossfade over 300 ms.
	 */
	public void startTransitionFade(final Bitmap newBitmap) {
		if (getDrawable() instanceof TransitionDrawable) {
			((TransitionDrawable) getDrawable()).reverseTransition(200);
			return;
		}

		Drawable[] layers = new Drawable[2];
		layers[0] = getDrawable();
		layers[1] = new BitmapDrawable(getResources(), newBitmap);

		TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
		setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(300);
	}
}
