package com.eldarix.ae.models;

import java.util.ArrayList;

/**
 * The per-action dot menus. JSON keys read: menus (an array of {id, items:[menu item]}).
 */
public class ConfigMenus {

    public ArrayList<MainMenu> menus = new ArrayList<MainMenu>();

    public ConfigMenus() {
    }
}
