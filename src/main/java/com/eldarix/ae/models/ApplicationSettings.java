/*
 * Holds the application settings that AppData parses from stored JSON with Gson, whose field names
 * match the JSON keys, plus setters for building settings in code. Its accessors add fallbacks for
 * missing styles and language data and a lookup of menus by id.
 */
package com.eldarix.ae.models;

import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.Logger;

import java.util.HashMap;

public class ApplicationSettings
{
    private ConfigItem config;
    private MenuResponse menu1;
    public String menusChecksum;
    public ConfigMenus configMenus;

    private GameAssets gameAssets;
    private AssetsItem assets;
    private StyleList styles;
    private String styles_checksum;

    private AuthConfigItem authConfig;

    public String menu_id;
    public String left_menu_style;
    public String left_menu_action_width;
    public String left_menu_action_id;
    public String show_menu_only_in_main;

    private HashMap<String,String> languageData;

    public AuthConfigItem getAuthConfig() {
        return authConfig;
    }

    /**
     * Returns "" only when no language data exists at all; once any data is present, an unknown
     * key gives null.
     */
    public String getLanguageData(String key) {

        if(languageData==null){
            return "";
        }

        return languageData.get(key);
    }

    public void setLanguageData(String key,String value) {

        if(languageData==null){
            languageData = new HashMap<>();
        }

        languageData.put(key,value);
    }

    public void setAuthConfig(AuthConfigItem authConfig) {
        this.authConfig = authConfig;
    }

    public String getStyles_checksum() {
        return styles_checksum;
    }

    public ConfigItem getConfig() {
        return config;
    }

    public void setConfig(ConfigItem value) {
        this.config = value;
    }

    public MenuResponse getMenu() {
        return menu1;
    }

    public void setMenu(MenuResponse value) {
        this.menu1 = value;
    }

    public GameAssets getGameAssets() {
        return gameAssets;
    }

    public AssetsItem getAssets() {
        return assets;
    }

    public void setGameAssets(GameAssets gameAssets) {
        this.gameAssets = gameAssets;
    }

    /**
     * A missing style list is logged and reported once, then replaced by an empty list so later
     * calls return it silently.
     */
    public StyleList getStyles() {

        if(styles==null){
            Logger.e("aetrace","the app does not have styles");
            ErrorsHandler.showError("App does not define styles","", false);
            styles = new StyleList();
        }
        return styles;
    }

    public void setStyles(StyleList styles,String checksum) {
        this.styles = styles;
        this.styles_checksum = checksum;
    }

    /**
     * Searches configMenus by menu id, a source separate from the menu returned by getMenu(); a
     * null id, no configMenus or no match gives null.
     */
    public MainMenu getMenu(String id) {

        if(id == null){
            return null;
        }

        if(configMenus != null){
            for(MainMenu menu : configMenus.menus){
                if(menu.id.equals(id)){
                    return menu;
                }
            }
        }

        return null;
    }
}
