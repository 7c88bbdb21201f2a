/*
 * Holds two message strings, one for authorisation and one for bluetooth, read and written through
 * plain getters and setters with no checks or defaults.
 */
package com.eldarix.ae.models;

public class LocationErrors {

	private String authorisation;
	private String bluetooth;

	public String getAuthorisation() {
		return authorisation;
	}

	public void setAuthorisation(String authorisation) {
		this.authorisation = authorisation;
	}

	public String getBluetooth() {
		return bluetooth;
	}

	public void setBluetooth(String bluetooth) {
		this.bluetooth = bluetooth;
	}
	
	
	
}
