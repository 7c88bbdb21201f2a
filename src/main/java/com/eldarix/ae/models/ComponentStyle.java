package com.eldarix.ae.models;

import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.GlobalHelper;
import com.google.android.gms.location.places.AutocompleteFilter;

import java.io.Serializable;

/**
 * Look of the address picker opened by a menu item. JSON keys read (the "component_style" object
 * of a menu item): highlight_color, results_background_color, results_separator_color,
 * header_background_color (hex colours with or without '#'), address_type ("address", "cities",
 * "establishment", "geocode" or "regions"; anything else gives no filter) and text_style (a style
 * object with the style keys, e.g. "color", "font-size").
 */
public class ComponentStyle implements Serializable {

    private String highlight_color;
    private String results_background_color;
    private String results_separator_color;
    private String header_background_color;
    private String address_type;
    private StyleItem text_style;

    public ComponentStyle() {
    }

    /**
     * Colour of the typed part in each suggestion, or null when unset or invalid.
     */
    public Integer getHighlight_color() {
        return ColorManager.parseColorOrNull(highlight_color);
    }

    public Integer getResults_background_color() {
        return ColorManager.parseColorOrNull(results_background_color);
    }

    public Integer getResults_separator_color() {
        return ColorManager.parseColorOrNull(results_separator_color);
    }

    public Integer getHeader_background_color() {
        return ColorManager.parseColorOrNull(header_background_color);
    }

    /**
     * Style of the typed text and of the suggestions; null when unset.
     */
    public StyleItem getTextStyle() {
        return text_style;
    }

    /**
     * The kind of places suggested, as an autocomplete type filter.
     */
    public int getAddress_type() {
        String type = GlobalHelper.getStringOrEmpty(address_type);

        if (type.equals("address")) {
            return AutocompleteFilter.TYPE_FILTER_ADDRESS;
        } else if (type.equals("cities")) {
            return AutocompleteFilter.TYPE_FILTER_CITIES;
        } else if (type.equals("establishment")) {
            return AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT;
        } else if (type.equals("geocode")) {
            return AutocompleteFilter.TYPE_FILTER_GEOCODE;
        } else if (type.equals("regions")) {
            return AutocompleteFilter.TYPE_FILTER_REGIONS;
        }

        return AutocompleteFilter.TYPE_FILTER_NONE;
    }
}
