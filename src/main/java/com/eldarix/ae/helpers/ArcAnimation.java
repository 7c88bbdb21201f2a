package com.eldarix.ae.helpers;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a quadratic Bezier curve from (fromX, fromY) to (toX, toY), bent towards the
 * control point. Deltas are in pixels relative to the view's position, as in TranslateAnimation.
 */
public class ArcAnimation extends Animation {

    private final float mFromXDelta;
    private final float mToXDelta;
    private final float mFromYDelta;
    private final float mToYDelta;
    private final float mControlX;
    private final float mControlY;

    public ArcAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                        float controlX, float controlY) {
        mFromXDelta = fromXDelta;
        mToXDelta = toXDelta;
        mFromYDelta = fromYDelta;
        mToYDelta = toYDelta;
        mControlX = controlX;
        mControlY = controlY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float u = 1.0f - interpolatedTime;
        float a = u * u;
        float b = 2.0f * u * interpolatedTime;
        float c = interpolatedTime * interpolatedTime;

        float x = a * mFromXDelta + b * mControlX + c * mToXDelta;
        float y = a * mFromYDelta + b * mControlY + c * mToYDelta;

        t.getMatrix().setTranslate(x, y);
    }
}
