/*
 * A visitor callback that returns a boolean for each ArticleViewItem it visits.
 */
package com.eldarix.ae.models;

public interface ViewItemsVisitor {
	public boolean visit(ArticleViewItem item);
}
