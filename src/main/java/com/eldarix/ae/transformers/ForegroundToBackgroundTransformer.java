package com.eldarix.ae.transformers;

import android.view.View;

/**
 * The leaving page sinks into the background, shrinking in place to half size and fading, while
 * the coming page slides in at full size.
 */
public class ForegroundToBackgroundTransformer extends BaseTransformer {

    private static final float MIN_SCALE = 0.5f;

    @Override
    protected void onTransform(View page, float position) {
        if (position > 0) {
            // slides in with the pager
            page.setTranslationX(0);
        } else {
            float scale = clamp(1f + (1f - MIN_SCALE) * position, MIN_SCALE, 1f);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(clamp(1f + position, 0f, 1f));
        }
    }
}
