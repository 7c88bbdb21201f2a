package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Pages slide while turning slightly about their vertical centre line, like tablets on a shelf.
 */
public class TabletTransformer extends BaseTransformer {

    private static final float MAX_ANGLE = 30f;

    @Override
    protected void onTransform(View page, float position) {
        page.setCameraDistance(page.getWidth() * 20f * page.getResources().getDisplayMetrics().density);
        page.setRotationY(-MAX_ANGLE * clamp(position, -1f, 1f));
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
