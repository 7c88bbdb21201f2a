package com.eldarix.ae.models;

import com.eldarix.ae.helpers.GlobalHelper;

public class ViewItemState {
	
	//this is a shortcut to a local style setting
	private String style;
	
	//this is a full styled item
	private StyleItem style_content;
	
	//whether this state is active (1) or not (0)
	private String active;

	private String allow_unselect;
	
	private String variable_value;

	/**
	 * The inline style_content wins over the named style. Never returns null: an empty StyleItem
	 * is used when neither one resolves.
	 */
	public StyleItem getStyleOrStyleContent() {
		
		StyleItem css=null;
		
		if (style_content!=null){
			css=style_content;
		}else if(style!=null){
			css= AppData.getApplicationSettings().getStyles().findStyleByName(style);
		}
		
		if (css==null){
			css=new StyleItem();
		}
		
		return css;
	}

	public boolean isActive() {
		
		return GlobalHelper.getBoolean(active);
	}
	
	public String getVariableValue() {
		return variable_value;
	}

	public void setActive(boolean active) {
		// Stored as "1" or "0", the same string form that isActive reads back.
		this.active = active?"1":"0";
	}

	public boolean isAllowedUnselect(){
		return GlobalHelper.getBoolean(allow_unselect);
	}
}
