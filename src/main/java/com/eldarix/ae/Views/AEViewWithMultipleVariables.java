/*
 * Contract for views that exchange several string values, as an array, with an article item.
 */
package com.eldarix.ae.Views;

import com.eldarix.ae.models.ArticleViewItem;

public interface AEViewWithMultipleVariables {
    public String[] getVariableData(ArticleViewItem viewItem);
    public void setVariableData(String[] data, ArticleViewItem viewItem);
}
