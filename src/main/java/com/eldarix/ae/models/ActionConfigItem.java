/*
 * Holds one action's configuration, mostly as string fields, and exposes it through getters that
 * turn a null field into an empty string or pass flag strings to GlobalHelper.getBoolean. Audio
 * settings come in two sets, plain audio and stream. The combined getAudioOrStream* methods read
 * the stream set when hasAudioStream is true, and the audio set otherwise. Layout data goes from
 * layout_config through getLayoutConfig to getArticleTab, which picks one tab; the header, scroll,
 * footer and overlay getters then read that tab and fall back to a new empty list. Within the
 * class, only setButton_type and setupTestParameters assign fields.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.GlobalHelper;

import java.util.ArrayList;

public class ActionConfigItem{
	
	/**
	 * Flag fields such as hide_subject and hide_menubar hold strings, and their getters hand them
	 * to GlobalHelper.getBoolean rather than parsing them here.
	 */
	private String image_portrait = "", hide_subject = "", force_plaintext = "", hide_menubar = "";
	/**
	 * getChoice reads these with a zero-based index, so index 0 returns choice1 and index 4
	 * returns choice5; the image and color fields below follow the same mapping through
	 * getChoiceImg and getColor.
	 */
	private String choice1 = "", choice2 = "", choice3 = "", choice4 = "", choice5 = "";
	private String choice1_img = "", choice2_img = "", choice3_img = "", choice4_img = "", choice5_img = "";
	private String color1 = "", color2 = "", color3 = "", color4 = "", color5 = "";
	/**
	 * answers_to_hide and points_to_subtract hold numbers as text; their getters map "" to 0 and
	 * parse any other value.
	 */
	private String correct_answer = "", show_options_randomly = "", show_the_correct_answer = "", answers_to_hide = "";
	private String show_2_buttons_on_row = "", points_to_subtract = "", which_points_to_subtract = "", variable = "";
	private String variable1 = "", fieldtype1 = "", file1_type = "", list_values = "", show_ads = "", show_custom_view_button = ""; 
	private String skip_action_posibility = ""; 
	private String background_color = "", feedback = "", audio = "", audio_title = "", audio_autostart = "", audio_loop = "", audio_showplayer = "", shopping_button = "", show_shopping_button = "";
	private String custom_icon = "", custom_url = "", show_more_info_button = "", more_info_button = ""; 
	/**
	 * Plain ints, returned as stored, with 0 as the default.
	 */
	private int length = 0, seconds = 0; 
	private String answers = "", sentence = "";
	private String video = "", video_autostart = "", video_loop = "", video_showplayer = "", video_background = "";
	private String stream = "", stream_title = "", stream_autostart = "", stream_loop = "", stream_showplayer = "", stream_background = "";
	/**
	 * One of the two conditions in hasAudioStream, which decides whether every combined
	 * audio-or-stream getter reads the stream fields.
	 */
	private String stream_is_audio = "";
	private String feedurl = "", feedconfig = "", itemconfig = "";
	private String adcolony_zoneid = "";
	private String advertising_interstitial = "";
	/**
	 * Unlike most fields, this one starts as null; getButtonType maps null to "", and
	 * ActionItem.getButtonType compares that result with "floating" and "scrolling".
	 */
	private String button_type;
	public String left_menu_action_id;
	public String left_menu_style;
	public String left_menu_action_width;
	/**
	 * May stay null, in which case getLayoutConfig substitutes ArticleLayoutConfig.emptyLayout.
	 */
	private ArticleLayoutConfig layout_config;
	private String button_action = "";
	private String menu_id = "";
	private String layout_config_use_list;
	private String do_fb_connect = "";
	private String mobile_sharing = "";
	private String share_title = "";
	private String share_description = "";
	private String share_image = "";
	private String pull_to_refresh;
	private String force_listbranches;
	private String refresh_on_open;
	private String keep_scroll_in_bottom;
	private String submit_on_close_menu_id = "";

	/**
	 * Like most string getters here, turns a null field into "" so callers can use string methods
	 * without a null check.
	 */
	public String getFeedURL() {
		return (this.feedurl == null) ? "" : this.feedurl;
	}
	
	public String getFeedConfig() {
		return (this.feedconfig == null) ? "" : this.feedconfig;
	}
	
	public String getItemConfig() {
		return (this.itemconfig == null) ? "" : this.itemconfig;
	}

	boolean hasHideMenuBar() {
		return GlobalHelper.getBoolean(hide_menubar);
	}

	
	/**
	 * Sets audio_showplayer and force_plaintext to "1", and ActionItem.setTestMessage calls it
	 * when it builds a test message. getAudioOrStreamShowPlayer reads audio_showplayer only when
	 * hasAudioStream is false.
	 */
	public void setupTestParameters() {
		this.audio_showplayer = "1";
		this.force_plaintext = "1";
		
	}
	
	public String getShow2Buttons() {
		return (show_2_buttons_on_row == null) ? "" : this.show_2_buttons_on_row;
	}
	
	public String getVariable() {
		return (this.variable == null) ? "" : this.variable;
	}
	
	public String getVariable1() {
		return (this.variable1 == null) ? "" : this.variable1;
	}
	
	public String getFieldtype1() {
		return (this.fieldtype1 == null) ? "" : this.fieldtype1;
	}
	
	public String getFile1_type() {
		return (this.file1_type == null) ? "" : this.file1_type;
	}
	
	public String getImagePortrait() {
		return (this.image_portrait == null) ? "" : this.image_portrait;
	}

	private String getAudioTitle() {
		return (this.audio_title == null) ? "" : this.audio_title;
	}
		
	public String getFeedback() {
		return (this.feedback == null) ? "" : this.feedback;
	}
	
	public String getSentence() {
		return (this.sentence == null) ? "" : this.sentence;
	}

	public String getAnswers() {
		return (this.answers == null) ? "" : this.answers;
	}
	
	public int getSeconds() {
		return this.seconds;
	}
	
	public int getLength() {
		return this.length;
	}
	
	public boolean hasSkipAction() {
		return GlobalHelper.getBoolean(skip_action_posibility);
	}
	
	public String getCustomIcon() {
		return (this.custom_icon == null) ? "" : this.custom_icon;
	}
	
	public String getMoreInfoButton() {
		return (this.more_info_button == null) ? "" : this.more_info_button;
	}
	
	public String getShowMoreInfoButton() {
		return (this.show_more_info_button == null) ? "" : this.show_more_info_button;
	}
	
	public String getCustomUrl() {
		return (this.custom_url == null) ? "" : this.custom_url;
	}
	
	public boolean getShowCustomViewButton() {
		return GlobalHelper.getBoolean(this.show_custom_view_button);
	}
	
	public String getShoppingButton() {
		return (this.shopping_button == null) ? "" : this.shopping_button;
	}
	
	public String getShowShoppingButton() {
		return (this.show_shopping_button == null) ? "" : this.show_shopping_button;
	}
	
	public String getAudioAutoStart() {
		return (this.audio_autostart == null) ? "" : this.audio_autostart;
	}
	
	public String getAudioShowPlayer() {
		return (this.audio_showplayer == null) ? "" : this.audio_showplayer;
	}
	
	/**
	 * When hasAudioStream is true, the stream loop flag decides; otherwise the audio loop flag
	 * decides. The two flags are never combined.
	 */
	public boolean getIsAudioOrStreamLoop() {
		if (hasAudioStream()) {
			return GlobalHelper.getBoolean(this.stream_loop);
		} else {
			return GlobalHelper.getBoolean(this.audio_loop);
		}
	}
	
	public String getAudio() {
		return (this.audio == null) ? "" : this.audio;
	}
	
	public String getBackgroundColor() {
		return (this.background_color == null) ? "" : this.background_color;
	}
	
	public String getShowAds() {
		return (this.show_ads == null) ? "" : this.show_ads;
	}

	/**
	 * Maps a zero-based index to choice1 through choice5, and any index outside 0 to 4 falls
	 * through the switch and returns null. The stored value is returned as it is, with no
	 * null-to-empty mapping.
	 */
	public String getChoice(final int nro) {
		switch (nro) {
			case 0: 
				return this.choice1;
			case 1: 
				return this.choice2;				
			case 2: 
				return this.choice3;				
			case 3: 
				return this.choice4;				
			case 4: 
				return this.choice5;										
		}
		return null;
	}
	
	/**
	 * Same index mapping as getChoice, over color1 through color5; an out-of-range index gives
	 * null.
	 */
	public String getColor(final int nro) {
		switch (nro) {
			case 0: 
				return this.color1;
			case 1: 
				return this.color2;				
			case 2: 
				return this.color3;				
			case 3: 
				return this.color4;				
			case 4: 
				return this.color5;										
		}
		return null;	
	}
	
	/**
	 * Same index mapping as getChoice, over the choice image fields; an out-of-range index gives
	 * null.
	 */
	public String getChoiceImg(final int nro) {
		switch (nro) {
			case 0: 
				return this.choice1_img;
			case 1: 
				return this.choice2_img;				
			case 2: 
				return this.choice3_img;				
			case 3: 
				return this.choice4_img;				
			case 4: 
				return this.choice5_img;										
		}
		return null;
	}
	
	public String getCorrectAnswer() {
		return (this.correct_answer == null) ? "" : this.correct_answer;
	}
	
	public boolean getShowOptionsRandomly() {
		return GlobalHelper.getBoolean(this.show_options_randomly);
	}
	
	/**
	 * Returns a boxed Boolean, while the other flag getters return the primitive.
	 */
	public Boolean getShowTheCorrectAnswer() {
		return GlobalHelper.getBoolean(show_the_correct_answer);
	}
			
	/**
	 * The empty string maps to 0, and any other text goes to Integer.parseInt. So "2" gives 2, and
	 * text such as "two" throws NumberFormatException.
	 */
	public int getAnswersToHide() {
		return (this.answers_to_hide.equals("")) ? 0 : Integer.parseInt(this.answers_to_hide);
	}
	
	/**
	 * Parses the same way as getAnswersToHide: "" gives 0 and "5" gives 5.
	 */
	public int getPointsToSubtract() {
		return (this.points_to_subtract.equals("")) ? 0 : Integer.parseInt(this.points_to_subtract); 
	}
	
	public String getWhichPointsToSubtract() {
		return (this.which_points_to_subtract == null) ? "" : this.which_points_to_subtract;  
	}
	
	public String getForce_plaintext() {
		return (this.force_plaintext == null) ? "" : this.force_plaintext;  
	}
	
	public String getVideo() {
		return (this.video == null) ? "" : this.video;  
	}
	
	public String getVideoShowplayer() {
		return (this.video_showplayer == null) ? "" : this.video_showplayer;  
	}
	
	public String getVideoAutostart() {
		return (this.video_autostart == null) ? "" : this.video_autostart;  
	}
	
	public String getVideoLoop() {
		return (this.video_loop == null) ? "" : this.video_loop;  
	}
	
	public String getVideoBackground() {
		return (this.video_background == null) ? "" : this.video_background;  
	}
	
	/**
	 * Takes the title from the same set that getAudioOrStream uses, so the title and the URL
	 * always come from one source. The audio title can only be reached through here, because
	 * getAudioTitle is private.
	 */
	public String getAudioOrStreamTitle() {
		if (hasAudioStream()) {
			return getStreamTitle();
		} else {
			return getAudioTitle(); 
		}
	}
	
	/**
	 * Returns the stream URL when hasAudioStream holds, and the audio field otherwise; either way
	 * a null is mapped to "".
	 */
	public String getAudioOrStream() {
		if (hasAudioStream()) {
			return getStream();
		} else {
			return getAudio(); 
		}
	}	
	
	public boolean getAudioOrStreamAutoStart() {
		if (hasAudioStream()) {
			return GlobalHelper.getBoolean(this.stream_autostart);
		} else {
			return GlobalHelper.getBoolean(this.audio_autostart); 
		}
	}
	
	public boolean getAudioOrStreamShowPlayer() {
		if (hasAudioStream()) {
			return GlobalHelper.getBoolean(this.stream_showplayer);
		} else {
			return GlobalHelper.getBoolean(this.audio_showplayer); 
		}
	}	
	
	public String getStream() {
		return (this.stream == null) ? "" : this.stream;  
	}
	
	public String getStreamShowplayer() {
		return (this.stream_showplayer == null) ? "" : this.stream_showplayer;  
	}
	
	public String getStreamAutostart() {
		return (this.stream_autostart == null) ? "" : this.stream_autostart;  
	}
	
	public String getStreamLoop() {
		return (this.stream_loop == null) ? "" : this.stream_loop;  
	}
	
	public String getStreamTitle() {
		return (this.stream_title == null) ? "" : this.stream_title;  
	}
	
	public String getStreamBackground() {
		return (this.stream_background == null) ? "" : this.stream_background;  
	}

	/**
	 * Needs the stream_is_audio flag and also a stream longer than four characters. A stream
	 * "abcd" of length 4 fails and "abcde" passes, and a null stream becomes "" through getStream,
	 * which has length 0 and fails.
	 */
	public boolean hasAudioStream() {
		return GlobalHelper.getBoolean(this.stream_is_audio) && getStream().length() > 4;
	}
	
	public String getListValues() {
		return (this.list_values == null) ? "" : this.list_values;  
	}
	
	public boolean isHideSubject() {
		return GlobalHelper.getBoolean(this.hide_subject);
	}
	
	public String getAdcolonyZoneid() {
		return (this.adcolony_zoneid == null) ? "" : this.adcolony_zoneid;  
	}
	
	public boolean getAdvertisingInterstitial() {
		return GlobalHelper.getBoolean(this.advertising_interstitial);
	}
	
	public String getButtonType() {
		return (this.button_type == null) ? "" : this.button_type;  
	}
	
	public void setButton_type(String types) {
		this.button_type = types;		
	}
	
	/**
	 * Returns emptyLayout in place of a null field.
	 */
	public ArticleLayoutConfig getLayoutConfig() {
		return (this.layout_config == null) ? ArticleLayoutConfig.emptyLayout : this.layout_config;
	}
	
	public boolean useList() {
		return GlobalHelper.getBoolean(layout_config_use_list);
	}
	
	public String getButtonAction() {
		return (this.button_action == null) ? "" : this.button_action;
	}
	
	/**
	 * Tabs are numbered 1 to 5. If the config has no tab1, the whole config is returned whatever
	 * tabNro is. Otherwise a negative tabNro is raised to 0, and 0 or anything above 5 matches no
	 * case, so the result is null. For example, -3 becomes 0 and returns null, while 2 returns
	 * tab2, which may itself be null.
	 */
	public ArticleLayoutConfig getArticleTab(int tabNro) {
		
		ArticleLayoutConfig layout = null;
		
		if (getLayoutConfig() == null) {	// no layout config at all
			return layout;
		}
		
		if (getLayoutConfig().tab1 == null) {	// if there are no tabs, return the whole config
			return getLayoutConfig();
		}
		
		if (tabNro < 0) {
			tabNro = 0;	// if tab nro is below 0, set it to 0
		}
		
		switch (tabNro) {
			case 1:
				layout = getLayoutConfig().tab1;
				break;
			case 2:
				layout = getLayoutConfig().tab2;
				break;
			case 3:
				layout = getLayoutConfig().tab3;
				break;
			case 4:
				layout = getLayoutConfig().tab4;
				break;
			case 5:
				layout = getLayoutConfig().tab5;
				break;
		}
		
		return layout;
	}

	/**
	 * Returns the chosen tab's own header list, so changes to it change the config. When the tab
	 * or its header is null, a new empty list comes back, so callers never get null.
	 */
	public ArrayList<ArticleViewItem> getArticleHeaderConfig(int tabNro) {
		ArticleLayoutConfig layout = getArticleTab(tabNro); 
		if (layout != null && layout.header != null) {
			return layout.header;
		}
	    return new ArrayList<ArticleViewItem>();
	}
	
	/**
	 * Same lookup as getArticleHeaderConfig for the scroll section; a missing tab or section gives
	 * a new empty list.
	 */
	public ArrayList<ArticleViewItem> getArticleScrollConfig(int tabNro) {
		ArticleLayoutConfig layout = getArticleTab(tabNro);
		if (layout != null && layout.scroll != null) {
			return layout.scroll;
		}
	    return new ArrayList<ArticleViewItem>();
	}
	
	/**
	 * Same lookup for the footer section, with the same empty-list fallback.
	 */
	public ArrayList<ArticleViewItem> getArticleFooterConfig(int tabNro) {
		ArticleLayoutConfig layout = getArticleTab(tabNro);
		if (layout != null && layout.footer != null) {
			return layout.footer;
		}
		return new ArrayList<ArticleViewItem>();
	}
	
	/**
	 * Same lookup for the overlay section, with the same empty-list fallback.
	 */
	public ArrayList<ArticleViewItem> getArticleOverlayConfig(int tabNro) {
		ArticleLayoutConfig layout = getArticleTab(tabNro);
		if (layout != null && layout.overlay != null) {
			return layout.overlay;
		}
		return new ArrayList<ArticleViewItem>();
	}
	
	public String getMenuId() {
		return (this.menu_id == null) ? "" : this.menu_id;
	}

	public boolean getDo_fb_connect() {
		return GlobalHelper.getBoolean(this.do_fb_connect);
    }

	public boolean getMobile_sharing() {
		return GlobalHelper.getBoolean(this.mobile_sharing);
	}

	public String getShare_title() {
		return (this.share_title == null) ? "" : this.share_title;
	}

	public String getShare_description() {
		return (this.share_description == null) ? "" : this.share_description;
	}

	public String getShare_image() {
		return (this.share_image == null) ? "" : this.share_image;
	}

	public boolean isPullToRefresh() {
		return GlobalHelper.getBoolean(pull_to_refresh);
	}

	public boolean getForceListbranches() {
		return GlobalHelper.getBoolean(force_listbranches);
	}

	public boolean getRefreshOnOpen() {
		return GlobalHelper.getBoolean(refresh_on_open);
	}

	public boolean hasKeepScrollBottom() {
		return GlobalHelper.getBoolean(keep_scroll_in_bottom);
	}

	public String getSubmitOnCloseMenuId() {
		return GlobalHelper.getStringOrEmpty(submit_on_close_menu_id);
	}
}
