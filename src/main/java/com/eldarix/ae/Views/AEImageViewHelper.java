/*
 * Builds the image views for article items and manages their loading spinners. createImageView
 * picks a GIF-capable or custom image view from the content name, then sizes and styles it. It can
 * also start loading the image. For items bound to a variable, it either reuses the last bitmap
 * shown for that variable or wraps the view in a FrameLayout with a tagged ProgressBar. The caller
 * keeps the previewImageViews map across layout updates, and each call replaces the entry for the
 * item's variable. removeProgressBarFromSuperview later fades that spinner out, and getImageView
 * unwraps either the bare view or the frame to reach the image.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.ViewportChangeListener;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import java.util.LinkedHashMap;

import pl.droidsonroids.gif.GifImageView;

public class AEImageViewHelper {

    @NonNull
    public static View createImageView(Context context, final ArticleViewItem item, StyleItem style, LinkedHashMap<String,
            ImageView> previewImageViews, boolean loadImages, ViewportChangeListener listener) {

        ImageView imageView = null;
        String imageName = item.getContent();
        View viewToReturn = null;

        // The check is on the suffix of the content string and is case-sensitive, so "a.gif" gets
        // a GifImageView while "a.GIF" goes to AEImageView, which alone receives the style border.
        if(imageName.endsWith("gif")) {
            imageView = new GifImageView(context);
        } else {
            imageView = new AEImageView(context, imageName);
            ((AEImageView)imageView).setBorder(style);
        }

        // Returned as is unless a frame wrapper replaces it below.
        viewToReturn = imageView;


        imageView.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Zero or a negative value means no maximum height, leaving the view unbounded.
        if(style.getMaxHeightInPixels() > 0) {
            imageView.setMaxHeight(style.getMaxHeightInPixels());
        }

        if (loadImages) {
            GlobalHelper.getImageFromPathForArticleItem(item, style, imageView, false, listener);
        }

        // Runs before any wrapping below, so a style height is already in the layout params that
        // the frame copies for its child.
        setStyleForImageView(imageView, style);

        if(item.getVariable().length() > 0) {
            /*
                Article view items with variables retain their images between layout updates.
                When no new image is present yet, the previous image for the same variable is reused.
            */
            Logger.i("aetrace", "AVIEW tagging image: "+item.getContent()+" with variable: "+item.getVariable());
            imageView.setTag(item);

            // the image view is put inside a framelayout together with a progress bar, showing the
            // previous image (if any) while the new one is loading
            if(imageView.getDrawable() == null) {
                // A null drawable means no image has been set yet, for example when loadImages is
                // false. The bitmap previously shown for the same variable is copied in as a
                // placeholder and a spinner frame is added; a previous drawable that is not a
                // BitmapDrawable, such as a GIF, is not reused.
                ImageView prevImageView = previewImageViews.get(item.getVariable());

                if(prevImageView != null && prevImageView.getDrawable() instanceof BitmapDrawable) {
                    imageView.setImageBitmap(((BitmapDrawable) prevImageView.getDrawable()).getBitmap());
                    viewToReturn = createFrameLayoutWithLoaderAndImageView(imageView);
                } else if(GlobalHelper.getBoolean(item.show_loader)) {
                    // With no reusable bitmap, the spinner is added only when the item's
                    // show_loader flag is true.
                    viewToReturn = createFrameLayoutWithLoaderAndImageView(imageView);
                }
            }
            // Done even when a drawable already exists, so the next layout update for this
            // variable finds this view; the earlier entry is overwritten.
            previewImageViews.put(item.getVariable(), imageView);
        }

        return viewToReturn;
    }

    private static FrameLayout createFrameLayoutWithLoaderAndImageView(ImageView imageView) {
        FrameLayout frameLayout  = new FrameLayout(imageView.getContext());
        // The image is added first, at index 0, which getImageView relies on to unwrap the frame.
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(imageView.getLayoutParams().width,imageView.getLayoutParams().height));
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressLayout.gravity = Gravity.CENTER;
        ProgressBar progressBar = new ProgressBar(imageView.getContext());
        frameLayout.addView(progressBar, progressLayout);
        // This tag is how removeProgressBarFromSuperview finds the spinner again.
        progressBar.setTag("download_loader");
        return frameLayout;
    }

    /**
     * If imageView parent contains a progress bar view, it will be animated to transparent, and then removed
     *  from its parent
     * @param imageView
     */
    public static void removeProgressBarFromSuperview(ImageView imageView) {
        // Only a view that createImageView wrapped has a FrameLayout parent; bare image views and
        // null are ignored.
        if ((imageView != null) && (imageView.getParent() instanceof FrameLayout)) {
            final FrameLayout frameLayout = (FrameLayout) imageView.getParent();
            final View loader = frameLayout.findViewWithTag("download_loader");

            if (loader != null) {
                // fading the loader away before removal
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(500);


                Animation.AnimationListener animationList = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the fade to end, because removing the loader at once
                        // would cut off the 500 ms animation.
                        frameLayout.removeView(loader);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                };

                fadeOutAnimation.setAnimationListener(animationList);
                loader.startAnimation(fadeOutAnimation);
            }
        }
    }

    public static ImageView getImageView(ArticleViewItem item) {
        View viewInUi = item.getViewInUi();
        return getImageView(viewInUi);
    }

    public static ImageView getImageView(View viewInUi) {
        ImageView imageView = null;

        // Accepts both shapes createImageView returns: a bare image view, or a frame whose first
        // child is the image. Anything else, including null, yields null.
        if(viewInUi instanceof ImageView) {
            imageView = (ImageView)viewInUi;
        } else if(viewInUi instanceof FrameLayout && ((FrameLayout)viewInUi).getChildCount() > 0 &&
        ((FrameLayout)viewInUi).getChildAt(0) instanceof ImageView) {
            imageView = (ImageView)((FrameLayout)viewInUi).getChildAt(0);
        }

        return imageView;
    }

    private static void setStyleForImageView(ImageView imageView, StyleItem si) {
        if(si == null) {
            Logger.i("aetrace", "AVIEW no ImageView style found");
            return;
        }

        if(imageView.getLayoutParams() == null) {
            LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(ivParams);
        }

        // A positive style height fixes the view height and fits the image inside it. The crop
        // check below runs afterwards and overrides the scale type with CENTER_CROP.
        if(si.getHeightInPixels() > 0) {
            Logger.i("aetrace", "AVIEW applying height: "+si.getHeightInPixels());
            imageView.getLayoutParams().height = si.getHeightInPixels();
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        if(si.hasCrop()) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        imageView.setAlpha(si.getOpacity());
    }

}
