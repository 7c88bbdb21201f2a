package com.eldarix.ae.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers chosen by transition name (SwipePageView.getTransformerFromTransition).
 * Each call resets the page, lets the subclass transform it and then finishes it. Position is the
 * page's offset from the current page: 0 is centred, -1 is one page to the left, 1 one page to the right.
 *
 * While useRemovePageTransformer is set, pages are handed to the remove transformer instead, so the
 * page being removed animates with the removal transition while the pager scrolls to its neighbour.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    public boolean useRemovePageTransformer = false;
    private BaseTransformer mRemovePageTransformer;

    /**
     * The transformer used while useRemovePageTransformer is set; null keeps this one in use.
     */
    public void setRemovePageTransformer(BaseTransformer transformer) {
        mRemovePageTransformer = transformer;
    }

    @Override
    public void transformPage(View page, float position) {
        if (useRemovePageTransformer && mRemovePageTransformer != null && mRemovePageTransformer != this) {
            mRemovePageTransformer.transformPage(page, position);
            return;
        }

        onPreTransform(page, position);
        onTransform(page, position);
        onPostTransform(page, position);
    }

    protected abstract void onTransform(View page, float position);

    /**
     * Pages at a whole page or more from the centre are made transparent.
     */
    protected boolean hideOffscreenPages() {
        return true;
    }

    /**
     * True when pages move with the pager's scroll. False pins every page in place, so the
     * transformer alone decides how it enters and leaves.
     */
    protected boolean isPagingEnabled() {
        return false;
    }

    /**
     * Undoes what any transformer may have set before, so switching transformers leaves no traces.
     */
    protected void onPreTransform(View page, float position) {
        float width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(width / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setTranslationY(0);
        page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

        if (hideOffscreenPages()) {
            page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        } else {
            page.setAlpha(1f);
        }
    }

    protected void onPostTransform(View page, float position) {
    }

    /**
     * Clamps value into [min, max].
     */
    protected static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
