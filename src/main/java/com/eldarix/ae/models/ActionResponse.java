/*
 * Bundles one action, menu items, a checksum string and branches as public fields.
 */
package com.eldarix.ae.models;

import java.util.ArrayList;

public class ActionResponse {

	public ActionItem action;
	public ArrayList<MainMenuItem> command;
	public String checksum; 
	public ArrayList<BranchItem> branches;
	
}
