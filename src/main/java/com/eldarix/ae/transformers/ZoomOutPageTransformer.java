package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Zoom-out slide: while sliding, pages shrink to 85% and dim to half, and are drawn towards each
 * other so that no gap opens between them.
 */
public class ZoomOutPageTransformer extends BaseTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    protected void onTransform(View page, float position) {
        if (position <= -1f || position >= 1f) {
            return;
        }
        float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
        float horizontalGap = page.getWidth() * (1f - scale) / 2f;

        page.setTranslationX(position < 0f ? horizontalGap : -horizontalGap);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
