/*
 * A ClipDrawable that, before each draw, narrows its bounds to a band dy pixels tall on the same
 * vertical centre. The wrapped drawable is then clipped horizontally by level inside that band,
 * which forms the filled part of a slider track.
 */
package com.eldarix.ae.Views.SeekBar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;

public class SeekBarProgressDrawable extends ClipDrawable {

    /**
     * This paint only receives a colour and an alpha; the pixels drawn come from the wrapped
     * drawable through ClipDrawable.
     */
    private Paint mPaint = new Paint();
    private Rect mRect;
    private int dy = 0;

    public SeekBarProgressDrawable(Drawable drawable, int gravity, int orientation, int height) {
        super(drawable, gravity, orientation);
        mPaint.setColor(Color.WHITE);
        dy = height;
    }

    @Override
    public void draw(Canvas canvas) {

        // The new band keeps the old centre, since centerY of top..top+dy equals the previous
        // centerY. Repeated draws therefore leave the band in place.
        int top = getBounds().centerY() - dy / 2;
        mRect = new Rect(getBounds().left, top, getBounds().right, top + dy);

        setBounds(mRect);
        super.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // Passing alpha to ClipDrawable as well lets the wrapped drawable fade too.
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
