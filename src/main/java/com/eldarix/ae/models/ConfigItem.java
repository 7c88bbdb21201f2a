package com.eldarix.ae.models;

import android.text.TextUtils;

import com.eldarix.ae.helpers.GlobalHelper;

/**
 * The app's main configuration. JSON keys read (gameconfig.config_main.config; flags are "1"/"0"):
 * id, default_lang, language_variable, logo, quit_warning, force_load_on_startup,
 * force_mainmenu_refresh, disallow_drag_to_refresh, show_phone_statusbar, no_scroll_on_dragwords,
 * android_payments_key, google_login_android, google_tracking, fbapp_id, twitter_consumer_key,
 * twitter_secret_key, flurry_key, cdn_endpoint, estimote_app_id, estimote_token, appsflyer_key,
 * appsflyer_appid. It is stored again inside the application settings JSON under the same keys.
 */
public class ConfigItem {

    private String id;
    private String default_lang;
    private String language_variable;
    private String logo;
    private String quit_warning;
    private String force_load_on_startup;
    private String force_mainmenu_refresh;
    private String disallow_drag_to_refresh;
    private String show_phone_statusbar;
    private String no_scroll_on_dragwords;
    private String android_payments_key;
    private String google_login_android;
    private String google_tracking;
    private String fbapp_id;
    private String twitter_consumer_key;
    private String twitter_secret_key;
    private String flurry_key;

    /**
     * Host (URL) that asset downloads try first; the asset path's own host is the fallback.
     */
    public String cdn_endpoint;
    public String estimote_app_id;
    public String estimote_token;
    public String appsflyer_key;
    public String appsflyer_appid;

    public ConfigItem() {
    }

    /**
     * A config built in the app itself (the local test application); every other value stays
     * unset.
     */
    public ConfigItem(String id) {
        this.id = id;
    }

    /**
     * Code of the language whose strings are used, e.g. "en"; "" when unset.
     */
    public String getDefaultLang() {
        return GlobalHelper.getStringOrEmpty(default_lang);
    }

    public void setDefaultLang(String lang) {
        this.default_lang = lang;
    }

    /**
     * Name of the user variable that holds the user's language, or null when the app has none
     * (null keeps it from matching an action without a variable).
     */
    public String getLanguageVariable() {
        return TextUtils.isEmpty(language_variable) ? null : language_variable;
    }

    public String getLogo() {
        return GlobalHelper.getStringOrEmpty(logo);
    }

    /**
     * "1" when leaving the app needs a second back press.
     */
    public String getQuit_warning() {
        return GlobalHelper.getStringOrEmpty(quit_warning);
    }

    /**
     * True when every start needs a full login, which also rules out offline mode.
     */
    public boolean getForce_load_on_startup() {
        return GlobalHelper.getBoolean(force_load_on_startup);
    }

    public boolean getForceMainMenuRefresh() {
        return GlobalHelper.getBoolean(force_mainmenu_refresh);
    }

    public boolean getDisallowDragToRefresh() {
        return GlobalHelper.getBoolean(disallow_drag_to_refresh);
    }

    public boolean isShowPhoneStatusBar() {
        return GlobalHelper.getBoolean(show_phone_statusbar);
    }

    public boolean isNoScrollOnDragWords() {
        return GlobalHelper.getBoolean(no_scroll_on_dragwords);
    }

    /**
     * Public key for in-app billing; "" when the app sells nothing.
     */
    public String getAndroid_payments_key() {
        return GlobalHelper.getStringOrEmpty(android_payments_key);
    }

    public String getGoogleLogin() {
        return GlobalHelper.getStringOrEmpty(google_login_android);
    }

    /**
     * The service ids below are null when not set, so callers can tell "not configured".
     */
    public String getGoogleTracking() {
        return TextUtils.isEmpty(google_tracking) ? null : google_tracking;
    }

    public String getFbAppId() {
        return TextUtils.isEmpty(fbapp_id) ? null : fbapp_id;
    }

    public String getTwitterConsumerKey() {
        return TextUtils.isEmpty(twitter_consumer_key) ? null : twitter_consumer_key;
    }

    public String getTwitterSecretKey() {
        return TextUtils.isEmpty(twitter_secret_key) ? null : twitter_secret_key;
    }

    public String getFlurry() {
        return TextUtils.isEmpty(flurry_key) ? null : flurry_key;
    }

    public boolean isFlurrySet() {
        return !TextUtils.isEmpty(flurry_key);
    }

    public boolean hasCdn() {
        return !TextUtils.isEmpty(cdn_endpoint);
    }
}
