/*
 * Wraps a list of menu items together with an id that starts as an empty string.
 */
package com.eldarix.ae.models;

import java.util.ArrayList;

public class MainMenu {
	
	public ArrayList<MainMenuItem> items;
	public String id="";
	
	/**
	 * Package-private, so only code in this package can construct one directly.
	 */
	MainMenu() {
		
	}
	
	public ArrayList<MainMenuItem> getItems() {
		return this.items;
	}
	

}
