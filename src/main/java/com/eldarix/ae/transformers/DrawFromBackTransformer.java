package com.eldarix.ae.transformers;

import android.view.View;

/**
 * The coming page is drawn from behind: it stays in place and fades in at full size while the
 * leaving page slides away over it.
 */
public class DrawFromBackTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        if (position <= 0f) {
            page.setTranslationX(0f);
        } else {
            page.setAlpha(clamp(1f - position, 0f, 1f));
        }
    }
}
