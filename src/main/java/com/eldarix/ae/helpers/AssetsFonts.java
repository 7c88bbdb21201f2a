/*
 * Loads typefaces from the app's "fonts/" asset folder by file name and keeps each one that loads
 * in a process-wide cache. Names that fail to load are remembered, so later calls return null at
 * once instead of trying the asset again.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashSet;
import java.util.Hashtable;

public class AssetsFonts {
    /**
     * Cache of loaded typefaces keyed by the full file name, including its extension.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
    /**
     * File names whose load threw once; they are never retried for the life of the process.
     */
    private static HashSet<String> invalidFonts = new HashSet<>();

    public static Typeface get(String name, Context context) {
        Typeface res = null;
        // A null or empty name returns null.
        if (name != null && !name.isEmpty()) {
            if (name.endsWith(".otf") || name.endsWith(".ttf")) {
                Typeface tf = fontCache.get(name);

                if (tf == null) {
                    if (invalidFonts.contains(name)) {
                        return res;
                    }
                    try {
                        tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                    } catch (Exception e) {
                        invalidFonts.add(name);
                        return res;
                    }
                    fontCache.put(name, tf);
                }

                res = tf;
            } else {
                // A bare name is tried as ".ttf" first, then ".otf"; for example "Title" looks up
                // "fonts/Title.ttf" and then "fonts/Title.otf", and each result is cached under
                // its own full name.
                res = get(name+".ttf", context);
                if (res == null) {
                    res = get(name+".otf", context);
                }
            }
        }

        return res;
    }
}
