// Stand-in for the Google Play in-app billing client (Purchase of the Play billing v3 helper that the app
// kept as com.eldarix.ae.iab): one owned item, read from Play's purchase JSON (orderId, packageName,
// productId, purchaseTime, purchaseState, developerPayload, purchaseToken, autoRenewing).
package com.eldarix.ae.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.getString("productId");
        mToken = json.optString("purchaseToken");
    }

    /** IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS. */
    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
