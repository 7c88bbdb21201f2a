/*
 * Callback type taken by findBeaconsWithRegion; onComplete receives one boolean flag.
 */
package com.eldarix.ae.estimote;

public interface IBeaconListener {
	public void onComplete(boolean useWhenScreenOff);
}
