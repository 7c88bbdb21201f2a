/*
 * Callback taking a changed view, its article item, an action and content.
 */
package com.eldarix.ae.Views;

import android.view.View;

import com.eldarix.ae.models.ArticleViewItem;

public interface AEOnViewValueChangedListener {
	public void onViewValueChanged(View view, ArticleViewItem item, String action, String content);
	
}
