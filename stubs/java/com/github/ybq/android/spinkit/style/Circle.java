/*
 * Stand-in for SpinKit's Circle (com.github.ybq.android.spinkit.style.Circle): an animated loading Drawable of
 * twelve dots round a circle that grow and shrink one after another, in the colour set. Written from this app's
 * calls only.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class Circle extends Drawable implements Animatable {

    private static final int DOTS = 12;
    private static final long CYCLE_MS = 1200;
    private static final long FRAME_MS = 16;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;
    private int mAlpha = 255;
    private boolean mRunning;
    private long mStartTime;

    /** Redraws every frame while running, through the drawable's callback (the view showing it). */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }
    };

    public Circle() {
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        scheduleSelf(mTick, mStartTime + FRAME_MS);
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mTick);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int size = Math.min(b.width(), b.height());
        if (size <= 0) {
            return;
        }
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float dotRadius = size / 12f;
        float ringRadius = size / 2f - dotRadius;
        // where the cycle is, from 0 to 1
        float progress = mRunning ? (float) ((SystemClock.uptimeMillis() - mStartTime) % CYCLE_MS) / CYCLE_MS : 0f;
        mPaint.setColor(mColor);
        mPaint.setAlpha(Color.alpha(mColor) * mAlpha / 255);
        for (int i = 0; i < DOTS; i++) {
            // each dot is one twelfth of a cycle behind the previous one: it grows over the first
            // 40% of its own cycle, shrinks over the next 40% and rests for the rest
            float phase = (progress - (float) i / DOTS + 1f) % 1f;
            float scale;
            if (phase < 0.4f) {
                scale = phase / 0.4f;
            } else if (phase < 0.8f) {
                scale = (0.8f - phase) / 0.4f;
            } else {
                scale = 0f;
            }
            double angle = Math.toRadians(i * 360f / DOTS - 90f);
            float x = cx + (float) Math.cos(angle) * ringRadius;
            float y = cy + (float) Math.sin(angle) * ringRadius;
            canvas.drawCircle(x, y, dotRadius * scale, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
