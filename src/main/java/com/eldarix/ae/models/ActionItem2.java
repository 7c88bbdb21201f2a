/*
 * Subclass of ActionItem that adds nothing, so it behaves exactly like ActionItem.
 */
package com.eldarix.ae.models;

public class ActionItem2 extends ActionItem {
	
}
