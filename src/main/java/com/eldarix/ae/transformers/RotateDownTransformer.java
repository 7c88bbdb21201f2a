package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Pages swing on a point below the screen as they slide, like the hand of a clock.
 */
public class RotateDownTransformer extends BaseTransformer {

    private static final float MAX_ANGLE = 20f;

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());
        page.setRotation(MAX_ANGLE * position);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
