/*
 * Contract for views that save and restore their state through an article item.
 */
package com.eldarix.ae.Views;

import com.eldarix.ae.models.ArticleViewItem;

public interface AEViewWitState {
    public void saveState(ArticleViewItem viewItem);
    public void restoreState(ArticleViewItem viewItem);
}
