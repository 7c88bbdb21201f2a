package com.eldarix.ae.transformers;

import android.view.View;

/**
 * The leaving page slides away; the coming page waits behind it in place, growing from 3/4 size
 * and fading in.
 */
public class DepthPageTransformer extends BaseTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    protected void onTransform(View page, float position) {
        if (position <= 0f) {
            page.setTranslationX(0f);
        } else if (position < 1f) {
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setAlpha(1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
