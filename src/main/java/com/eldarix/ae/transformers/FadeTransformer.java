package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Cross-fade in place: both pages stay put, the old one fades out while the new one fades in.
 */
public class FadeTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setAlpha(clamp(1f - Math.abs(position), 0f, 1f));
    }
}
