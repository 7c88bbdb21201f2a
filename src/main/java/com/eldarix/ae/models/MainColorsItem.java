/*
 * Carries a colour theme as raw strings, one per screen element. The getters return the stored
 * text unchanged, and nothing in this class parses, validates or defaults the values.
 */
package com.eldarix.ae.models;

public class MainColorsItem {

	/**
	 * No constructor or setter assigns these private fields, so each getter returns null unless
	 * the fields are filled from outside the class. The field names use underscores while the
	 * getters use camel case.
	 */
	private String answer_right;
	private String answer_wrong;
	private String background_color;
	private String button_color;
	private String button_more_info_color;
	private String button_more_info_icon_color;
	private String button_text_color;
	private String item_text_color;
	private String item_color;
	private String side_menu_text_color;
	private String side_menu_color;
	private String text_color;
	private String top_bar_color;
	private String top_bar_icon_color;
	private String top_bar_text_color;

	public String getItemColor() {
		return item_color;
	}
	
	public String getSideMenuTextColor() {
		return side_menu_text_color;
	}
	
	public String getSideMenuColor() {
		return side_menu_color;
	}
	

	public String getAnswerRight() {
		return answer_right;
	}

	public String getAnswerWrong() {
		return answer_wrong;
	}

	public String getBackgroundColor() {
		return background_color;
	}

	public String getButtonColor() {
		return button_color;
	}
	
	public String getButtonMoreInfoColor() {
		return button_more_info_color;
	}

	public String getButtonMoreInfoIconColor() {
		return button_more_info_icon_color;
	}
	
	public String getButtonTextColor() {
		return button_text_color;
	}

	public String getItemTextColor() {
		return item_text_color;
	}
	
	public String getTextColor() {
		return text_color;
	}

	public String getTopBarColor() {
		return top_bar_color;
	}

	public String getTopBarIconColor() {
		return top_bar_icon_color;
	}

	public String getTopBarTextColor() {
		return top_bar_text_color;
	}



	/**
	 * These four colours are public and have no getters, so callers read the fields directly. None
	 * of the getters above touches them.
	 */
	public String statusbar_background_color;
	public String statusbar_text_color;
	public String top_menu_color;
	public String top_menu_text_color;

}
