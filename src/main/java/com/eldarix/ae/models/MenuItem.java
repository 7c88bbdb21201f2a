/*
 * Holds one menu entry with title, icon, action, url and id, all fixed at construction and exposed
 * only through getters.
 */
package com.eldarix.ae.models;

public class MenuItem {

	private String title;
	private String icon;
	private String action;
	private String url;
	private String id;
	
	public MenuItem(String title, String icon, String action, String url, String id) {
		this.title = title;
		this.icon = icon;
		this.action = action;
		this.url = url;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns the id field, which is therefore read under the branch name.
	 */
	public String getBranchId() {
		return id;
	}
	
}
