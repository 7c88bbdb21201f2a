/*
 * Groups two lists of menu actions, one under onopen and one under onreceive_foreground, as public
 * fields.
 */
package com.eldarix.ae.models;

import java.util.ArrayList;

public class PushParameters {
	
	public ArrayList<MainMenuItem> onopen;
	public ArrayList<MainMenuItem> onreceive_foreground;
	
	
}
