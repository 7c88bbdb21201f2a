package com.eldarix.ae.transformers;

import android.view.View;

/**
 * Plain sliding: pages move with the pager and nothing else changes.
 */
public class DefaultTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
