/*
 * Describes an article layout deserialized from JSON and walks its tree of view items with a
 * visitor. The public forEachItem visits the tabs first, then divs, header, scroll, footer and
 * overlay, in that order. It recurses into each tab as a nested layout and into each item's
 * children before the item itself. A visitor returning true stops the whole walk. Validation, id
 * lookup and the dynamic-content check are all built on that walk, which leaves out the *_config
 * items and onload.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.ErrorsHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ArticleLayoutConfig {
	
	public ArticleLayoutConfig2 tab1;
	public ArticleLayoutConfig2 tab2;
	public ArticleLayoutConfig2 tab3;
	public ArticleLayoutConfig2 tab4;
	public ArticleLayoutConfig2 tab5;
	
	public ArticleViewItem scrollcontent_config;
	
	public ArticleViewItem header_config;
	public ArticleViewItem footer_config;
	public ArticleViewItem scroll_config;

	public HashMap<String, ArticleViewItem> divs; // key = div id
	
	public ArrayList<ArticleViewItem> header;
	public ArrayList<ArticleViewItem> footer;
	public ArrayList<ArticleViewItem> scroll;
	public ArrayList<ArticleViewItem> overlay;

	public ArrayList<MainMenuItem> onload;

	/**
	 * Static and transient, so Gson neither reads nor writes it.
	 */
	static transient ArticleLayoutConfig emptyLayout = new ArticleLayoutConfig();

	/**
	 * Validates the layout's view items and shows an error listing the problems found
	 */
	public void validateJson(){
		
		final StringBuilder errorMessage = new StringBuilder();
		
		// The visitor always returns false, so every item is checked and all problems are gathered
		// into one message.
		forEachItem(new ViewItemsVisitor() {
			
			@Override
			public boolean visit(ArticleViewItem viewItem) {
				
				validateViewItem(viewItem, errorMessage);

				return false;
			}
		});
		
		if (errorMessage.length() > 0) {
			ErrorsHandler.showError("Error validating action", errorMessage.toString(), false);
		}
	}
	
	
	/**
	 * iterates through the action definition, children first, performs a task
	 * and if the task dictates so ends the iteration immediately
	 */	
    private static boolean forEachItem(Collection<ArticleViewItem> array, ViewItemsVisitor visitor) {
	    boolean result = false;
	    
	    if (array != null && visitor != null) {
		    
	    	for (ArticleViewItem item : array) {
		    
	    		if (item != null) {
		    		if (item.getChildren() != null && forEachItem(item.getChildren(), visitor)) {
		    			result = true;
		    			break;
		    		}
		    		
		    		if (visitor.visit(item)) {
		    			result = true;
			    		break;
	    			}
		    	}
		    }
	    }
	    
	    return result;
    }

	public ArticleViewItem findComponentWithId(final String id) {

		// The match is passed out through a static field shared by all instances; it is reset here
		// so a previous search's result is not returned.
		hasComponentResult = null;

		forEachItem(new ViewItemsVisitor() {
			
			@Override
			public boolean visit(ArticleViewItem viewItem) {
				boolean result = false;
				
				if (viewItem.getId().equals(id)) {
					hasComponentResult = viewItem;
					result = true;
				}
				
				return result;
			}
		});
		
		return hasComponentResult;
	}
	
	public boolean hasDynamicContent() {
		
		return forEachItem(new ViewItemsVisitor() {
			
			@Override
			public boolean visit(ArticleViewItem viewItem) {
				return viewItem.hasDynamicContent();
			}
		});
	}
	
	private static ArticleViewItem hasComponentResult = null;

    /**
     * Short-circuit || stops at the first part whose walk reports a stop, so the later parts are
     * not visited.
     */
    public boolean forEachItem(ViewItemsVisitor visitor) {
		return (tab1 != null && tab1.forEachItem(visitor)) || 
			   (tab2 != null && tab2.forEachItem(visitor)) || 
			   (tab3 != null && tab3.forEachItem(visitor)) || 
			   (tab4 != null && tab4.forEachItem(visitor)) || 
			   (tab5 != null && tab5.forEachItem(visitor)) || 
			   (divs != null && forEachItem(divs.values(), visitor)) ||
			   (forEachItem(header, visitor)) ||
			   (forEachItem(scroll, visitor)) ||
			   (forEachItem(footer, visitor)) ||
			   (forEachItem(overlay, visitor));
	}
	
	private void validateViewItem(ArticleViewItem viewItem, StringBuilder errorMessage) {
		if (viewItem == null) {
			errorMessage.append("action's json contains null item!\n\n---------------------------------\n");
		}
		else if (viewItem.getSelectedState() != null && viewItem.getSelectedState().getVariableValue() == null) {
			errorMessage.append(viewItem.getType() + " must declare 'variable_value' in 'selected_state'\n\n=====\n" + viewItem.getJson() + "\n=====\n\n---------------------------------\n");
		}
	}
}
