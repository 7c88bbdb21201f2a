package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Zooming into the next page: the leaving page grows to twice its size and fades while the
 * coming page grows in place from nothing.
 */
public class ZoomInTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        float scale;
        if (position < 0f) {
            scale = 1f - position;
            page.setAlpha(clamp(1f + position, 0f, 1f));
        } else {
            scale = clamp(1f - position, 0f, 1f);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
