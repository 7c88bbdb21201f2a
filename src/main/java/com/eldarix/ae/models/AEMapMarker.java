package com.eldarix.ae.models;

import com.eldarix.ae.helpers.GlobalHelper;

import java.util.ArrayList;

/**
 * One marker of a map item. JSON keys read (each entry of an item's "markers" array): lat, lon
 * (decimal degrees as strings or numbers), title, snippet (the text under the title), icon (asset
 * name or URL of the marker image) and onclick (menu items run when the marker is tapped).
 * String getters give "" for a missing key.
 */
public class AEMapMarker {

    private String lat;
    private String lon;
    private String title;
    private String snippet;
    private String icon;
    private ArrayList<MainMenuItem> onclick;

    public AEMapMarker() {
    }

    public String getLat() {
        return GlobalHelper.getStringOrEmpty(lat);
    }

    public String getLon() {
        return GlobalHelper.getStringOrEmpty(lon);
    }

    public String getTitle() {
        return GlobalHelper.getStringOrEmpty(title);
    }

    public String getSnippet() {
        return GlobalHelper.getStringOrEmpty(snippet);
    }

    public String getIcon() {
        return GlobalHelper.getStringOrEmpty(icon);
    }

    /**
     * null when the marker has no tap commands.
     */
    public ArrayList<MainMenuItem> getOnclick() {
        return onclick;
    }
}
