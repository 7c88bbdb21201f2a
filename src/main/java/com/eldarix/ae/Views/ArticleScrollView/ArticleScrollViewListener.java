/*
 * Callback contract for scroll direction changes and for nearing either end.
 */
package com.eldarix.ae.Views.ArticleScrollView;

public interface ArticleScrollViewListener {
    void onScrollChanged(boolean isScrollingDown);

    void onScrollNearBottom();

    void onScrollNearTop();
}
