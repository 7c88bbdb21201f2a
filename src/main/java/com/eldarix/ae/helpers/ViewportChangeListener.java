/*
 * Callback interface with one no-argument method, updateViewport.
 */
package com.eldarix.ae.helpers;

public interface ViewportChangeListener {
	public void updateViewport();
}
