package com.eldarix.ae.transformers;

import android.view.View;

/**
 * The pages fold like an accordion: the leaving page narrows towards its left edge while the
 * coming page widens from the right edge.
 */
public class AccordionTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position < 0 ? 0 : page.getWidth());
        page.setScaleX(clamp(1f - Math.abs(position), 0f, 1f));
    }
}
