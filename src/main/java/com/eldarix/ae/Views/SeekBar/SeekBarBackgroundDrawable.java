/*
 * Draws a solid bar of fixed pixel height across the full width of its bounds, centred vertically;
 * it serves as the unfilled part of the track.
 */
package com.eldarix.ae.Views.SeekBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SeekBarBackgroundDrawable extends Drawable {

    private Paint mPaint = new Paint();
    private int dy = 0;

    public SeekBarBackgroundDrawable(int color, int height) {
        mPaint.setColor(color);
        dy = height;
    }

    @Override
    public void draw(Canvas canvas) {

        // The bar is centred on the bounds: centerY 24 and dy 4 give rows 22 to 26. With an odd dy
        // of 5, integer division gives rows 22 to 27.
        int top = getBounds().centerY() - dy / 2;
        canvas.drawRect(getBounds().left, top, getBounds().right, top + dy, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
