/*
 * Scales the image so it covers the whole view, then shifts it by the two offsets. The matrix is
 * recomputed whenever the size, the drawable or the offsets change. The constructors fix the scale
 * type to MATRIX, which updateMatrix needs. onDraw calls the optional draw listener after each
 * draw.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * ImageView that covers its whole area with the image, like CENTER_CROP, but places the cropped
 * image by an offset: 0 aligns the left or top edge, 0.5 centres, 1 aligns the right or bottom
 * edge.
 */
public class TopCropImage extends ImageView {

    /**
     * Called after every draw when set; the splash screen waits for the first one.
     */
    public ViewTreeObserver.OnDrawListener mDrawListener;

    private float mHorizontalOffset = 0.5f;
    private float mVerticalOffset = 0.0f;

    public TopCropImage(Context context) {
        super(context);
        // updateMatrix returns early under any other scale type, so setting another scale type
        // later turns the cropping off.
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOffset(float horizontal, float vertical) {
        mHorizontalOffset = horizontal;
        mVerticalOffset = vertical;
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The matrix is updated after super so that getWidth and getHeight already report the new
        // frame.
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        if (d == null || getScaleType() != ScaleType.MATRIX) {
            return;
        }

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();

        // Before layout the size is 0, and drawables such as colours report -1 as intrinsic size;
        // the old matrix stays, and setFrame tries again once the view has a size.
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }

        // The larger ratio makes both sides cover. For a 1080x1920 view and a 1000x1000 image:
        // scale = max(1.08, 1.92) = 1.92, giving 1920x1920; dx = (1080 - 1920) * 0.5 = -420 and dy
        // = 0, so 420 px are cut from each side and the top stays aligned.
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float dx = (viewWidth - drawableWidth * scale) * mHorizontalOffset;
        float dy = (viewHeight - drawableHeight * scale) * mVerticalOffset;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawListener != null) {
            mDrawListener.onDraw();
        }
    }
}
