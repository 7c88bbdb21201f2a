/*
 * Carries one suggestion string, read through getValue.
 */
package com.eldarix.ae.models;

public class SuggestionItem{

	private String value;

	public String getValue() {
		return value;
	}
}
