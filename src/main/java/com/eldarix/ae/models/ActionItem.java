/*
 * Models one action: its ids, texts, URLs, point values and poll settings, together with a nested
 * ActionConfigItem and colors. Most string getters pass their values through GlobalHelper.
 * getButtonType and getSubjectOrEmptyString combine the action's own type or subject with flags
 * from action_config, so action_config must be non-null before they, or setTestMessage, are
 * called. The poll getters split one poll_update_view string into four section switches.
 * lastUpdateTime records when setLastUpdateTimeNow last ran.
 */
package com.eldarix.ae.models;

import android.os.SystemClock;

import com.eldarix.ae.helpers.GlobalHelper;

public class ActionItem {
	
    /**
     * The button styles that getButtonType produces from the config's button type string and
     * skip-action flag.
     */
    public enum ButtonType {wide, floating, scrolling};
	
	private String token = "";
	private String action_id = "";
	private String playaction_id = "";
	private String activate_branch_id = "";
	private String tomenu = ""; public String disable_back = "";
	private String servertime = "";  
	private int primary_points = 0, secondary_points = 0, tertiary_points = 0, negative_points = 0;
	private String type = "";
	private String name = "";
	private String subject = "";
	private String msg = "";
	private String msg_is_empty = "";
	private int timebomb = 0;
	private String expires = "";
	private String poll_interval = "";
	private String poll_update_view = "";
	private String buttontext = "";
	private String actionurl_mobile_en = "";
	private String actionurl_mobile_fi = "";
	private String url_action_done_mobile_en = "";
	private String url_action_done_mobile_fi = "";
	private String full_audio_url = "";
	private String msg_plaintext = "";
	private String icon = "";
	private String background_image_portrait = "";
	private String image_menu = "";
	private String transition = "";
	private ActionConfigItem action_config;
	private MainColorsItem colors;
	private String button_type = "";
	/**
	 * transient keeps this field out of Java's default serialization. It holds
	 * SystemClock.elapsedRealtime milliseconds, which count from boot and do not follow wall-clock
	 * changes, and it stays 0 until setLastUpdateTimeNow runs.
	 */
	private transient long lastUpdateTime;

	public String getFullAudioUrl() {
		return (this.full_audio_url == null) ? "" : this.full_audio_url;
	}

	/**
	 * Writes "0" to msg_is_empty and a fixed plaintext message, then forwards to
	 * ActionConfigItem.setupTestParameters. action_config must already be set, or the call throws
	 * NullPointerException.
	 */
	public void setTestMessage() {
		this.msg_is_empty = "0";
		this.msg_plaintext = "hello";
		this.action_config.setupTestParameters();
	}
	
	public boolean isMsgEmpty() {
		return GlobalHelper.getBoolean(this.msg_is_empty);
	}

	public String getTransition() {
		return GlobalHelper.getStringOrEmpty(this.transition);
	}

	public String getImageMenu() {
		return GlobalHelper.getStringOrEmpty(this.image_menu);
	}

	public String getBkgrImage() {
		return GlobalHelper.getStringOrEmpty(this.background_image_portrait);
	}
	
	public String getMsg_Plaintext() {
		return GlobalHelper.getStringOrEmpty(this.msg_plaintext);
	}
	
	public String getToken() {
		return GlobalHelper.getStringOrEmpty(this.token);
	}

	public String getPlayActionId() {
		return GlobalHelper.getStringOrEmpty(this.playaction_id);
	}

	/**
	 * Joins the id and the name with a colon; for example, id "12" and name "Intro" give
	 * "12:Intro".
	 */
	public String getActionInfo() {
		return getActionId() + ":" + getName();
	}
	
	public String getActionId() {
		return GlobalHelper.getStringOrEmpty(this.action_id);
	}

	public String getActivateBranchId() {
		return GlobalHelper.getStringOrEmpty(this.activate_branch_id);
		
	}	
	
	public boolean isToMenuTrue() {
		return GlobalHelper.getBoolean(this.tomenu);
	}

	String getServerTime() {
		return GlobalHelper.getStringOrEmpty(this.servertime);
	}	
		
	public int getPrimaryPoints() {
		return this.primary_points;
	}
	
	public int getSecondaryPoints() {
		return this.secondary_points;
	}

	public int getTertiaryPoints() {
		return this.tertiary_points;
	}
	
	public int getNegativePoints() {
		return this.negative_points;
	}
	
	public String getType() {
		return GlobalHelper.getStringOrEmpty(this.type);
	}

	public String getName() {
		return GlobalHelper.getStringOrEmpty(this.name);
	}
	
	/**
	 * Returns "" when the config hides the subject or the subject is null. It reads action_config
	 * directly, so that field must not be null.
	 */
	public String getSubjectOrEmptyString() {
		if (this.action_config.isHideSubject() || this.subject == null) {
			return "";
		} else {
			return this.subject;   
		}
	}
	
	public String getMsg() {
		return GlobalHelper.getStringOrEmpty(this.msg);
	}

	public ActionConfigItem getActionConfig() {
		return this.action_config;
	}
	
	public int getTimeBomb() {
		return this.timebomb;
	}
	
	public void setTimeBomb(final int bomb) {
		this.timebomb = bomb;
	}
	
	public String getExpires() {
		return GlobalHelper.getStringOrEmpty(this.expires);
	}
	
	public void setExpires(final String expires) {
		this.expires = expires;
	}
	
	public int getPollInterval() {
		return GlobalHelper.toInt(poll_interval);
	}
	
	private String getPollUpdateView() {
		return GlobalHelper.getStringOrEmpty(poll_update_view);
	}
	
	public boolean getPollUpdateScroll() {
		// Matching uses contains, so "header,scroll" turns on both header and scroll, and "all"
		// turns on every section. An empty value turns on scroll and header only.
		return getPollUpdateView().contains("scroll") || getPollUpdateView().contains("all") || getPollUpdateView().isEmpty();
	}
	
	public boolean getPollUpdateHeader() {
		return getPollUpdateView().contains("header") || getPollUpdateView().contains("all") || getPollUpdateView().isEmpty();
	}
	
	/**
	 * An empty poll_update_view leaves footer and overlay off, unlike scroll and header.
	 */
	public boolean getPollUpdateFooter() {
		return getPollUpdateView().contains("footer") || getPollUpdateView().contains("all");
	}	
	
	public boolean getPollUpdateOverlay() {
		return getPollUpdateView().contains("overlay") || getPollUpdateView().contains("all");
	}
	
	public String getButtonText() {
		return GlobalHelper.getStringOrEmpty(this.buttontext);
	}	
	
	public String getActionurlMobileEn() {
		return GlobalHelper.getStringOrEmpty(this.actionurl_mobile_en);
	}
	
	public String getActionurlMobileFi() {
		return GlobalHelper.getStringOrEmpty(this.actionurl_mobile_fi);
	}

	public String getUrlActionDoneMobileEn() {
		return GlobalHelper.getStringOrEmpty(this.url_action_done_mobile_en);
	}	

	public String getUrlActionDoneMobileFi() {
		return GlobalHelper.getStringOrEmpty(this.url_action_done_mobile_fi);
	}	

	public MainColorsItem getMainColors() {
		return this.colors;
	}
	
	public String getIcon() {
		return GlobalHelper.getStringOrEmpty(this.icon);
	}	
	
	/**
	 * Compares the raw type field rather than getType; "mail" or "staticmsg" give true and every
	 * other type gives false.
	 */
	public boolean isMessageAction() {
		if (type.equals("mail")) {
			return true;
		} else if (type.equals("staticmsg")) {
			return true;
		}
		return false;
	}
	
	/**
	 * The checks run in order. A "floating" config gives floating. A "scrolling" config gives
	 * floating if skip-action is set or the type is "variable", and scrolling otherwise; every
	 * other config gives wide. For example, "scrolling" with type "mail" and no skip-action gives
	 * scrolling, and the same config with type "variable" gives floating.
	 */
	public ButtonType getButtonType() {
		if (getActionConfig().hasSkipAction() && getType().equals("variable")) {	// skip-action on a variable action always gets a wide button
			return ButtonType.wide;
		} else if (getActionConfig().getButtonType().equals("floating")) {
			return ButtonType.floating;
		} else if (getActionConfig().getButtonType().equals("scrolling")) {
			if (getActionConfig().hasSkipAction() || getType().equals("variable")) {	// scrolling falls back to floating with skip-action or variable actions
				return ButtonType.floating;
			} else {
				return ButtonType.scrolling;
			}
		} else {
			return ButtonType.wide;
		}
	}

	/**
	 * Package-private; records the current elapsed-realtime value.
	 */
	void setLastUpdateTimeNow(){
		lastUpdateTime= SystemClock.elapsedRealtime();
	}
	public long getLastUpdateTime(){
		return this.lastUpdateTime;
	}
}
