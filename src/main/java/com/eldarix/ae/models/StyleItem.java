/*
 * Holds one style definition that Gson reads from JSON, where CSS-like keys map to fields through
 * @SerializedName. It turns those raw strings into values that views use: colors through
 * ColorManager, sizes through GlobalHelper pixel conversion, alignment words into Android Gravity
 * flags, and shadow offsets into integers. Many getters return 0, null or an empty string when a
 * value is missing or not recognized, so callers supply their own defaults. Styles can inherit
 * through parent_style: getParentStyles collects the ancestors from the application's StyleList,
 * and getStyleMergedWithParents replays each of them, then this style, into one merged StyleItem.
 */
package com.eldarix.ae.models;

import android.os.Build;
import android.view.Gravity;

import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StyleItem {

	@SerializedName("background-color")
	private String background_color;

	//gradient
	@SerializedName("background-linear-color")
	private String background_linear_color;

	@SerializedName("color")
	private String color;

	@SerializedName("background-image")
	private String background_image;
	
	@SerializedName("background-size")
	private String background_size;
	
	@SerializedName("background-position")
	private String background_position;

	private String auto_expand;

	//used only for the text cursor
	@SerializedName("cursor-color")
	private String cursor_color;
	
	@SerializedName("font-size")
	private String font_size;
	
	@SerializedName("min-height")
	private String min_height;

	@SerializedName("max-height")
	private String max_height;
	
	@SerializedName("text-align")
	private String text_align;
	
	@SerializedName("vertical-align")
	private String vertical_align;

	private String orientation;
	
	@SerializedName("text-style")
	private String text_style;
	
	@SerializedName("font-weight")
	private String font_weight;
	
	private String floating;
	
	/**
	 * The JSON key "float" is a Java keyword, so the field takes a leading underscore; getFloat
	 * maps it to Gravity the same way as text-align.
	 */
	@SerializedName("float")
	private String _float;
	
	@SerializedName("font-android")
	public String font_android;

	/**
	 * When styles are merged, a children-style in a nearer style's JSON replaces the inherited one
	 * as a whole rather than field by field.
	 */
	@SerializedName("children-style")
	private StyleItem children_style;

	private String margin;
	
	private String padding;
	
	private String height;
	
	private String width;
	
	@SerializedName("border-radius")
	private String border_radius;
	
	@SerializedName("border-width")
	private String border_width;
	
	@SerializedName("border-color")
	private String border_color;

	/**
	 * When set, this takes priority over background_color in getBackgroundColor.
	 */
	private String test_background_color;
	
	//yes = crop, round = crop to circle
	private String crop;
	
	private String use_clipping;
	
	private String skip_clip_dialog;

	/**
	 * Stays 1.0 when the JSON has no opacity, because StyleItem is built through its no-arg
	 * constructor.
	 */
	private float opacity = (float) 1.0;

	public boolean getAutoExpand() {
		return GlobalHelper.getBoolean(auto_expand);
	}

	@SerializedName("shadow-color")
	private String shadow_color;
	
	@SerializedName("shadow-offset")
	private String shadow_offset;
	
	@SerializedName("shadow-radius")
	private String shadow_radius;

	@SerializedName("text-decoration")
	private String text_decoration;

	@SerializedName("filter")
	public String filter;

	public boolean skipClipDialog(){
		return GlobalHelper.getBoolean(skip_clip_dialog);
	}

	public boolean hasCropToCircle(){
		return "round".equals(crop);
	}

	public boolean hasCrop(){
		return "yes".equals(crop);
	}
	
	/**
	 * A null or unparsable font-size gives 0, e.g. "14" → 14.0, but "14px" → 0 after the stack
	 * trace is printed.
	 */
	public float getFontSize(){
		if (font_size==null){
			return 0;
		}else{
			try{
				return Float.parseFloat(font_size);
			}catch(NumberFormatException e){
				e.printStackTrace();
				return 0;
			}
		}
	}

	public String getText_style() {

		return GlobalHelper.getStringOrEmpty(text_style);
	}

	public String getFont_weight() {

		return GlobalHelper.getStringOrEmpty(font_weight);
	}
	
	public Integer getColor(){
		return ColorManager.parseColorOrNull(color);
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public Integer getBackgroundColor(){
		if (this.test_background_color != null){
			return ColorManager.parseColorOrNull(test_background_color);
		}
		return ColorManager.parseColorOrNull(background_color);
	}

	public String getBackgroundLinearColor(){
		return this.background_linear_color;
	}

	public Integer getCursorColor(){
		return cursor_color!=null?ColorManager.parseColorOrNull(cursor_color):null;
	}

	/**
	 * Returns gravity values of 3 (left), 5 (right), 1 (center) according to
	 * text_align style.
	 * 
	 * @return Gravity flags
	 */
	public int getTextAlign() {
		return getAlignmentGravity(text_align);
	}

	/**
	 * A result of 0 means text-align was missing or not left/right/center, so the caller's default
	 * is used, e.g. "justify" → defaultGravity.
	 */
	public int getTextAlignDefault(int defaultGravity) {
		int gravity = getTextAlign();
		if (gravity == 0) {
			gravity = defaultGravity;
		}
		return gravity;
	}

	public String getTextAlignAsString() {
		return text_align;
	}
	
	public int getVerticalAlignDefault(int defaultGravity) {
		int gravity = getVerticalAlign();
		if (gravity == 0) {
			gravity = defaultGravity;
		}
		return gravity;
	}
	
	/**
	 * Any value other than top/middle/bottom, including null, gives 0, which
	 * getVerticalAlignDefault treats as unset.
	 */
	public int getVerticalAlign() {
		int gravity = 0;
		if ("top".equals(vertical_align)) {
			gravity = Gravity.TOP;
		} else if ("middle".equals(vertical_align)) {
			gravity = Gravity.CENTER_VERTICAL;
		} else if ("bottom".equals(vertical_align)) {
			gravity = Gravity.BOTTOM;
		}
		return gravity;
	}

	/**
	 * Translates string values "left", "right", and "center" to Gravity flags.
	 * Returns 0 if value does not match any of the above.
	 * 
	 * @param alignment alignment name
	 * @return Gravity flags
	 */
	private static int getAlignmentGravity(String alignment) {
		int align =0;
		// A switch on a null String would throw a NullPointerException.
		if(alignment!=null){
			switch(alignment){
				case "left":
					align= Gravity.LEFT;
					break;
				case "right":
					align= Gravity.RIGHT;
					break;
				case "center":
					align= Gravity.CENTER_HORIZONTAL;
					break;
			}
		}
		
		return align;
	}

	public String getPadding() {
		return padding == null?"":padding;
	}

	public String getMargin() {
		return margin == null?"":margin;
	}
	
	public int getMinHeightInPixels() {
		return GlobalHelper.toPixels(min_height);
	}
	
	public int getMaxHeightInPixels() {
		return GlobalHelper.toPixels(max_height);
	}

	public boolean hasHeight() {
		return height != null && !height.isEmpty();	
	}
	
	public int getHeightInPixels() {
		return getItemInPixels(height);
	}

	public int getHeightInPercents() {
		return getItemInPercents(height);
	}
	
	public String getHeightRaw() {
		return height;
	}

	public int getWidthInPercentage() {
		return getItemInPercents(width);
	}

	public boolean hasAutoWidth(){
		return "auto".equals(width);
	}

	public boolean hasAutoHeight(){
		return "auto".equals(height);
	}
	
	public int getWidthInPixels() {
		return getItemInPixels(width);
	}
	
	public String getWidthRaw() {
		return width;
	}
	
	/**
	 * Only values containing % count, and the number is clamped to 0..100, e.g. "50%" → 50, "150%"
	 * → 100, "200px" → 0.
	 */
	private static int getItemInPercents(String item) {
		if(item==null) return 0;
		if (item.contains("%")) {
			return Math.min(100, Math.max(GlobalHelper.toInt(item.replace("%", "")), 0));
		}
		return 0;
	}

	/**
	 * Percent values give 0 here, so a size reads as either pixels or a percentage, never both.
	 */
	private static int getItemInPixels(String item) {
		if (item==null || item.contains("%")){
			return 0;
		}else{
			return GlobalHelper.toPixels(item);
		}
	}

	public String getFont_android() {

		return GlobalHelper.getStringOrEmpty(font_android);
	}

	public boolean isHorizontal() {
		return "horizontal".equals(orientation);
	}

	public boolean isFloating(){
		return GlobalHelper.getBoolean(floating);
	}

	public int getFloat(){
		return getAlignmentGravity(_float);
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public StyleItem getChildrenStyle() {
		return children_style;
	}

	public String getBackgroundSize(){
		return GlobalHelper.getStringOrEmpty(background_size);
	}
	
	public String getBackgroundImage(){
		return GlobalHelper.getStringOrEmpty(background_image);
	}
	
	public String getBackgroundPosition(){
		return GlobalHelper.getStringOrEmpty(background_position);
	}

	public int getRadiusInPixels(){
		return GlobalHelper.toPixels(border_radius);
	}
	
	public int getBorderWidthInPixels(){
		return GlobalHelper.toPixels(border_width);
	}
	
	public Integer getBorderColor(){
		return ColorManager.parseColorOrNull(border_color);
	}

	/**
	 * Clipping applies only from API 21 on, and only when a border width, border color or corner
	 * radius is set; use_clipping "0" turns it off, e.g. a border color alone → true.
	 */
	public boolean useClipping(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (getBorderWidthInPixels() > 0 || getBorderColor() != null || getRadiusInPixels() > 0) && !"0".equals(use_clipping);
		} else {
			return false;
		}
	}

	//used for test purposes
	public void setRandomBackground(boolean random){
		test_background_color = null;
	}

	public float getOpacity(){
		return opacity;
	}

	/**
	 * Gson reads "nowrap" into nowrap; the field starts as Undefined, so a missing key does not
	 * leave it null.
	 */
	private enum WhiteSpace {
		@SerializedName("nowrap")
		nowrap,
		Undefined
	}

	@SerializedName("white-space")
	private WhiteSpace white_space = WhiteSpace.Undefined;

	public boolean hasNoWrap() {
		// Compared from the constant side, so a null white_space, as Gson gives for an unknown
		// enum name, returns false.
		return WhiteSpace.nowrap.equals(white_space);
	}

	private String parent_style;

	/**
	 * For C→B→A the list becomes [B] and then [A, B]. Once it holds more than 10 entries, the
	 * method logs and stops, which bounds a cycle such as A→B→A. An unknown parent name ends the
	 * chain.
	 */
	private void getParentStyles(ArrayList<StyleItem> list) {
		if (parent_style != null) {
			StyleItem input_style = AppData.getApplicationSettings().getStyles().findStyleByName(parent_style);
			if (input_style != null) {
				if (list.size() > 10) {
					Logger.e("aetrace.styles", "Error: more than 10 parent styles - please check for parent_style cycle");
				} else {
					// Insert before recursing so the list grows and a cycle is detected; ancestors end up first
					list.add(0, input_style);
					input_style.getParentStyles(list);
				}
			}
		}
	}

	/**
	 * Returns this same object when there are no parents. Otherwise it returns a new StyleItem
	 * filled by deserializing each ancestor's JSON and then this style's JSON into it, so nearer
	 * styles overwrite whatever fields their JSON contains.
	 */
	StyleItem getStyleMergedWithParents() {
		ArrayList<StyleItem> list = new ArrayList<>();

		// Add all parent styles to ArrayList
		getParentStyles(list);

		// If no parent styles to add, merge complete
		if (list.size() == 0) {
			return this;
		}

		// Create merged style item
		final StyleItem target = new StyleItem();
		// A one-element array, so the anonymous InstanceCreator can read and reset a flag that a
		// captured local variable could not.
		final boolean[] useTarget = {false};
		Gson gson = JsonParseHelper.getGsonBuilder().
				registerTypeAdapter(StyleItem.class, new InstanceCreator<StyleItem>() {
					@Override
					public StyleItem createInstance(Type type) {
						// The top-level StyleItem of each fromJson call is this one target, so each
						// call writes into it; nested styles get their own instance.
						if (useTarget[0]) {
							useTarget[0] = false;
							return target;
						}
						return new StyleItem();
					}
				}).
				create();

		// Add all parent styles to merged style item
		for (StyleItem parent : list) {
			String json = gson.toJson(parent);
			useTarget[0] = true;
			// The returned object is target itself, so the result needs no keeping.
			gson.fromJson(json, StyleItem.class);
		}

		// Finally add this style to merged style item
		String childJson = gson.toJson(this);
		useTarget[0] = true;
		gson.fromJson(childJson, StyleItem.class);

		return target;
	}

	public float getShadowRadius(){
		return GlobalHelper.toFloat(shadow_radius);
	}

	/**
	 * With no shadow-offset, a shadow-color alone gives a 3 dip default. Otherwise only the part
	 * before the first space is converted, and 0 falls back to 3 dip, e.g. "4 6" uses "4". A value
	 * with no space, or one starting with a space, gives 0.
	 */
	public int getShadowOffset() {
		int offset = 0;

		if (shadow_offset == null) {
			if (shadow_color!=null){
				offset = GlobalHelper.dipToDevicePixels(3);
			}
		} else {
			int pos = shadow_offset.indexOf(' ');
			if (pos > 0) {
				offset = GlobalHelper.toPixels(shadow_offset.substring(0, pos));
				if (offset == 0) {
					offset = GlobalHelper.dipToDevicePixels(3);
				}
			}
		}

		return offset;
	}

	/**
	 * Splits on single spaces and reuses x when only one number is given: "4 6" → {4, 6}, "4" →
	 * {4, 4}. The defaults are 1, so a null offset gives {1, 1}. A parse failure is logged and
	 * keeps what was parsed before it, e.g. "4 a" → {4, 1}.
	 */
	public int[] extractShadowOffsets() {

		int[] res = new int[2];

		int x = 1;
		int y = 1;


		if (shadow_offset != null) {
			String[] offsets = shadow_offset.split(" ");
			if (offsets.length > 0){
				String yString = offsets.length > 1 ? offsets[1] : offsets[0];

				//Will throw NumberFormatException if the string does not contain a parsable integer.
				try{
					x = Integer.valueOf(offsets[0]);
					y = Integer.valueOf(yString);
				}catch(NumberFormatException e){
					Logger.e("aetrace",e.getLocalizedMessage());
				}
			}
		}

		res[0] = x;
		res[1] = y;

		return res;
	}


	/**
	 * extractShadowOffsets always returns two entries, so this is its x value, e.g. 1 when
	 * shadow-offset is missing.
	 */
	public int getShadowOffsetDx() {

		int x = 1;

		int[] offsets = extractShadowOffsets();
		if (offsets!=null && offsets.length>0){
			x = offsets[0];
		}

		return x;
	}

	/**
	 * The y value from extractShadowOffsets, so a single "5" gives 5 here too.
	 */
	public int getShadowOffsetDy() {

		int y = 1;
		int[] offsets = extractShadowOffsets();

		if (offsets!=null && offsets.length>1){
			y = offsets[1];
		}

		return y;
	}

	public Integer getShadowColor() {

		return ColorManager.parseColorOrNull(shadow_color);

	}

	/**
	 * ie the text should be underlined when presented to the user
	 * Text Decoration: underline .
	 *
	 * @return True if style string denotes an underline
	 */
	public boolean isUnderlined(){
		return "underline".equals(text_decoration);
	}
}
