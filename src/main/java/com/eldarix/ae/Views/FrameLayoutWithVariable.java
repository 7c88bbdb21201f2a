/*
 * A frame layout that passes variable access through to the children that implement
 * AEViewWithVariable.
 */
package com.eldarix.ae.Views;

import android.content.Context;
import android.widget.FrameLayout;

import com.eldarix.ae.models.ArticleViewItem;

public class FrameLayoutWithVariable extends FrameLayout implements AEViewWithVariable {
    public FrameLayoutWithVariable(Context context) {
        super(context);
    }

    @Override
    public String getVariableData(ArticleViewItem viewItem) {
        // Returns the first matching child's value, or null when no child matches.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) instanceof AEViewWithVariable) {
                return ((AEViewWithVariable) getChildAt(i)).getVariableData(viewItem);
            }
        }

        return null;
    }

    @Override
    public void setVariableData(String data, ArticleViewItem viewItem) {
        // Unlike get, set reaches every matching child, not just the first.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) instanceof AEViewWithVariable) {
                ((AEViewWithVariable) getChildAt(i)).setVariableData(data, viewItem);
            }
        }
    }
}
