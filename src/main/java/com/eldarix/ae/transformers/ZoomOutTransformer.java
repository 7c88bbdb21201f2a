package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Pages shrink as they slide away from the centre, each about the edge it shares with its
 * neighbour so the two stay joined.
 */
public class ZoomOutTransformer extends BaseTransformer {

    private static final float MIN_SCALE = 0.5f;

    @Override
    protected void onTransform(View page, float position) {
        float scale = clamp(1f - (1f - MIN_SCALE) * Math.abs(position), MIN_SCALE, 1f);
        page.setPivotX(position < 0f ? page.getWidth() : 0f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
