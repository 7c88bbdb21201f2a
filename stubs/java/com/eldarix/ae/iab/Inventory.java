// Stand-in for the Google Play in-app billing client (Inventory of the Play billing v3 helper that the app
// kept as com.eldarix.ae.iab): the items the user owns, by SKU.
package com.eldarix.ae.iab;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    /** The owned purchase of that SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    /** One object per owned purchase: Play's purchase JSON. */
    public JsonArray getAsJsonArray() {
        JsonArray array = new JsonArray();
        JsonParser parser = new JsonParser();
        for (Purchase purchase : mPurchases.values()) {
            array.add(parser.parse(purchase.getOriginalJson()));
        }
        return array;
    }
}
