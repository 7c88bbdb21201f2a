package com.eldarix.ae.transformers;

import android.view.View;

/**
 * The leaving page slides away at full size while the coming page rises from the background,
 * growing in place from half size.
 */
public class BackgroundToForegroundTransformer extends BaseTransformer {

    private static final float MIN_SCALE = 0.5f;

    @Override
    protected void onTransform(View page, float position) {
        if (position < 0) {
            // slides out with the pager
            page.setTranslationX(0);
        } else {
            float scale = clamp(1f - (1f - MIN_SCALE) * position, MIN_SCALE, 1f);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
