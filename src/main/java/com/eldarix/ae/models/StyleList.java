/*
 * Holds the application's named StyleItem entries and looks them up by name.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.Logger;

import java.util.HashMap;

public class StyleList{
	
	private HashMap<String, StyleItem> styles;
	
	/**
	 * Created on first use, so lookups never meet a null map.
	 */
	private HashMap<String, StyleItem> getStyles(){
		if (this.styles==null){
			this.styles=new HashMap<String, StyleItem>();
		}
		return styles;
	}
	
	/**
	 * An unknown name is logged and gives null.
	 */
	public StyleItem findStyleByName(String style){
		if (getStyles() == null) {
			Logger.i("aetrace", "AVIEW styles are null!!!");
			return null;
		}

		StyleItem found = this.getStyles().get(style);
		if (found == null) {
			Logger.e("aetrace", "AVIEW cannot find style: " + style);
			return null;
		} else {
			return found;
		}
	}
	
}
