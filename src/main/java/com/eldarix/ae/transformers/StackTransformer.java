package com.eldarix.ae.transformers;

import android.view.View;

/**
 * A stack of pages: the top page slides off and uncovers the next one lying still beneath it.
 */
public class StackTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        if (position <= 0f) {
            page.setTranslationX(0f);
        }
    }
}
