/*
 * Contract for views that read and write one string value through an article item.
 */
package com.eldarix.ae.Views;

import com.eldarix.ae.models.ArticleViewItem;

public interface AEViewWithVariable {
    public String getVariableData(ArticleViewItem viewItem);
    public void setVariableData(String data, ArticleViewItem viewItem);
}
