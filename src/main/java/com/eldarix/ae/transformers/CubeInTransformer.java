package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Pages are the inner faces of a turning cube: each turns about the edge it shares with its
 * neighbour, towards the viewer.
 */
public class CubeInTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setCameraDistance(page.getWidth() * 20f * page.getResources().getDisplayMetrics().density);
        page.setPivotX(position > 0f ? 0f : page.getWidth());
        page.setPivotY(page.getHeight() * 0.5f);
        page.setRotationY(-90f * position);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
