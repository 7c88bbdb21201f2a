/*
 * Builds a wrapping horizontal row from an item's children. The fragment creates each child's
 * view, and the child's final style sizes it and sets its margins. Children whose view comes back
 * null are skipped, and an item without children yields an empty layout.
 */
package com.eldarix.ae.Views;

import android.view.Gravity;
import android.view.View;

import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.StyleHelper;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.StyleItem;

import org.apmem.tools.layouts.FlowLayout;

public class AEFlowLayoutHelper {

	public static View createFlowLayout(FragmentArticleView vc, final ArticleViewItem viewItem, final FragmentArticleView.CreateItemFlags ciFlags) {
		FlowLayout layout = new FlowLayout(vc.getActivity());
		if (viewItem.getChildren() == null) {
			Logger.w("ae.ui", "row-wrap without items");
			return layout;
		}

		for (ArticleViewItem child : viewItem.getChildren()) {
			View version = vc.createViewForArticleItem(child, ciFlags);
			if (version != null) {
				StyleItem styleItem = child.getFinalStyle();
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				// Width and height stay WRAP_CONTENT unless the style gives a positive pixel size,
				// so a zero or negative size means wrap.
				if (styleItem.getWidthInPixels() > 0) {
					params.width = styleItem.getWidthInPixels();
				}
				if (styleItem.getHeightInPixels() > 0) {
					params.height = styleItem.getHeightInPixels();
				}
				StyleHelper.setMarginsFromString(params, styleItem.getMargin());
				layout.addView(version, params);
			}
		}
		// Orientation and gravity are set only here, so the empty layout returned early keeps the
		// FlowLayout defaults.
		layout.setOrientation(FlowLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}
}
