package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the whole width it is given and a height that keeps the image's aspect
 * ratio.
 */
public class FitToWidthImageView extends ImageView {

    public FitToWidthImageView(Context context) {
        super(context);
    }

    public FitToWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitToWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        // Without an image size, for example before the image has loaded, the normal measure runs.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
