/*
 * Holds the main menu list under the field name mainmenu.
 */
package com.eldarix.ae.models;

import java.util.ArrayList;

public class MenuResponse {
	
	private ArrayList<MenuItem> mainmenu;
	
	public ArrayList<MenuItem> getItems() {
		// The empty list is created on first call and stored, so getItems never returns null and
		// later calls share the same list.
		if (mainmenu==null) {
			mainmenu = new ArrayList<>();
		}
		
		return mainmenu;
	}

}
