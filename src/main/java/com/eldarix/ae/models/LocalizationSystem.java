package com.eldarix.ae.models;

import android.text.TextUtils;

import com.eldarix.ae.helpers.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * UI texts by key. The table is the current language's entry of gameconfig.lang_config (or
 * lang_config_custom), {"<key>":"<text>",...}, kept as JSON text in LocalSettings so the texts of
 * the last run are there before any login. A key missing from the table gives the built-in English
 * text for the keys the app itself asks for, and otherwise the key itself (side menu titles are
 * passed as keys).
 */
public class LocalizationSystem {

    private static final HashMap<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        DEFAULTS.put("no_internet", "No internet connection");
        DEFAULTS.put("connection_lost", "Could not reach the server. Check your connection and try again.");
        DEFAULTS.put("retry", "Retry");
        DEFAULTS.put("continue", "Continue");
        DEFAULTS.put("skip", "Skip");
        DEFAULTS.put("more_info", "More info");
        DEFAULTS.put("quit_notice", "Press back again to quit");
        DEFAULTS.put("hide", "Hide");
        DEFAULTS.put("repeat_numbers", "Type the numbers you saw");
        DEFAULTS.put("remember_numbers", "Remember these numbers");
    }

    private static volatile HashMap<String, String> mDictionary = null;

    /**
     * Reads the stored table again. Missing, empty or invalid JSON gives an empty table; a table
     * stored as a JSON string is unwrapped first.
     */
    public static void initDictionary() {
        HashMap<String, String> dictionary = new HashMap<String, String>();
        String json = AppData.getLocalSettings().getJsonStrings();

        if (!TextUtils.isEmpty(json)) {
            try {
                JsonElement root = new JsonParser().parse(json);

                if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isString()) {
                    root = new JsonParser().parse(root.getAsString());
                }

                if (root.isJsonObject()) {
                    JsonObject table = root.getAsJsonObject();

                    for (Map.Entry<String, JsonElement> entry : table.entrySet()) {
                        JsonElement value = entry.getValue();

                        if (value == null || value.isJsonNull()) {
                            continue;
                        }

                        if (value.isJsonPrimitive()) {
                            dictionary.put(entry.getKey(), value.getAsString());
                        } else {
                            dictionary.put(entry.getKey(), value.toString());
                        }
                    }
                } else {
                    Logger.w("aetrace", "language table is not an object: " + json);
                }
            } catch (Exception ex) {
                Logger.e("aetrace", "invalid language table: " + ex.getMessage());
            }
        }

        Logger.i("aetrace", "language table loaded, entries: " + dictionary.size());
        mDictionary = dictionary;
    }

    private static HashMap<String, String> getDictionary() {
        HashMap<String, String> dictionary = mDictionary;

        if (dictionary == null) {
            initDictionary();
            dictionary = mDictionary;
        }

        return dictionary;
    }

    /**
     * The table's text, else the built-in English text, else the key itself.
     */
    public static String getLocalizedString(String key) {
        if (key == null) {
            return "";
        }

        String text = getDictionary().get(key);

        if (text == null) {
            text = DEFAULTS.get(key);
        }

        if (text == null) {
            text = key;
        }

        return text;
    }

    /**
     * The table's text, else defaultValue.
     */
    public static String getLocalizedString(String key, String defaultValue) {
        String text = (key == null) ? null : getDictionary().get(key);
        return (text == null) ? defaultValue : text;
    }
}
