/*
 * Zooms an image from its thumbnail to fill a root view and shrinks it back, keeping one open
 * image at a time in static state. zoomImageFromThumb works out the thumbnail's start bounds and
 * scale and animates the expanded view to the root's bounds. It then saves the views, bounds,
 * scale and duration, and makes a tap on the expanded view call closePhotoView. closePhotoView
 * plays the zoom in reverse with the saved values. Both cancel any running animation first, so one
 * zoom never overlaps another.
 */
package com.eldarix.ae.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Zooms an image from its thumbnail to the full screen view and back.
 */
public class AnimationHelper {

    /**
     * The running zoom or close animation. Either method cancels it before starting a new one; it
     * is cleared when an animation ends or is cancelled.
     */
    private static Animator sCurrentAnimator;
    /**
     * Weak references keep these static fields from holding on to the views; once a view is
     * collected, get() returns null.
     */
    private static WeakReference<ImageView> sThumbView;
    private static WeakReference<ImageView> sExpandedView;
    /**
     * Null once a close has started, so closePhotoView returns early until the next zoom saves new
     * bounds.
     */
    private static Rect sStartBounds;
    private static float sStartScale;
    private static int sDuration;

    /**
     * Grows expanded (which already shows the image) from thumb's place and size to fill root.
     * A non-empty tapImage is then loaded into expanded in place of the thumbnail's image.
     */
    public static void zoomImageFromThumb(View root, ImageView thumb, final ImageView expanded, int duration, String tapImage) {
        // A null argument leaves every view and all saved state unchanged.
        if (root == null || thumb == null || expanded == null) {
            return;
        }
        // Cancelling a running close runs its finish step right away, which hides the expanded
        // view. This happens before the view is made visible again below.
        if (sCurrentAnimator != null) {
            sCurrentAnimator.cancel();
        }

        if (!TextUtils.isEmpty(tapImage)) {
            GlobalHelper.getImageFromPathForView(tapImage, expanded);
        }

        // Bounds of the thumbnail and of the root, both relative to the root.
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        // Both rects are in screen coordinates; subtracting the root's offset makes them relative
        // to the root's top-left corner.
        thumb.getGlobalVisibleRect(startBounds);
        root.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Widen the start bounds to the final aspect ratio, so the scale is the same on both axes.
        float startScale;
        // Empty bounds would divide by zero below, so the zoom then starts at full scale from the
        // thumbnail's own bounds.
        if (finalBounds.height() <= 0 || startBounds.height() <= 0 || startBounds.width() <= 0) {
            startScale = 1f;
        } else if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            // The final area is wider than the thumbnail, so the scale comes from the heights and
            // the start bounds grow sideways. For a 1920x1080 root and a 100x100 thumb: startScale
            // is 100/1080, about 0.093, startWidth is about 177.8, and left and right each move
            // out about 38.9 px (truncated, since Rect holds ints).
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // The final area is taller, so the scale comes from the widths. For a 1080x1920 root
            // and a 200x100 thumb: startScale is about 0.185, startHeight is about 355.6, and top
            // and bottom each move out about 127.8 px.
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hides the thumbnail so only the expanded copy is seen moving; finish in closePhotoView
        // sets the alpha back to 1.
        thumb.setAlpha(0f);
        expanded.setVisibility(View.VISIBLE);
        // A top-left pivot lets X/Y at startBounds.left/top and scale startScale cover exactly the
        // start bounds.
        expanded.setPivotX(0f);
        expanded.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expanded, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expanded, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_Y, startScale, 1f));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                sCurrentAnimator = null;
            }
        });
        set.start();

        // Saved after start so closePhotoView can play the same path in reverse.
        sCurrentAnimator = set;
        sThumbView = new WeakReference<ImageView>(thumb);
        sExpandedView = new WeakReference<ImageView>(expanded);
        sStartBounds = startBounds;
        sStartScale = startScale;
        sDuration = duration;

        expanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePhotoView();
            }
        });
    }

    /**
     * Shrinks the open image back onto its thumbnail, then hides it. Does nothing when no image
     * is open.
     */
    public static void closePhotoView() {
        // Either reference may be null or cleared. A missing thumb only skips restoring its alpha,
        // but a missing expanded view ends the call.
        final ImageView expanded = sExpandedView != null ? sExpandedView.get() : null;
        final ImageView thumb = sThumbView != null ? sThumbView.get() : null;

        if (expanded == null || sStartBounds == null || expanded.getVisibility() != View.VISIBLE) {
            return;
        }
        if (sCurrentAnimator != null) {
            sCurrentAnimator.cancel();
        }

        AnimatorSet set = new AnimatorSet();
        // Each animator has one value, so it starts from the view's current position and scale; a
        // close during the zoom-in reverses from wherever the view is.
        set.play(ObjectAnimator.ofFloat(expanded, View.X, sStartBounds.left))
                .with(ObjectAnimator.ofFloat(expanded, View.Y, sStartBounds.top))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_X, sStartScale))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_Y, sStartScale));
        set.setDuration(sDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // Shared by end and cancel; each step only sets a value, so running it more than once
            // leaves the same state.
            private void finish() {
                if (thumb != null) {
                    thumb.setAlpha(1f);
                }
                expanded.setVisibility(View.GONE);
                expanded.setOnClickListener(null);
                expanded.setClickable(false);
                sCurrentAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }
        });
        set.start();
        sCurrentAnimator = set;
        // Cleared at once, so a second tap during the close returns at the check above.
        sStartBounds = null;
    }
}
