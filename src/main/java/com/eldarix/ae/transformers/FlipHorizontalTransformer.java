package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Turns the page over like a card about its vertical axis; only the half turned towards the
 * viewer is shown.
 */
public class FlipHorizontalTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setCameraDistance(page.getWidth() * 20f * page.getResources().getDisplayMetrics().density);
        page.setRotationY(180f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
