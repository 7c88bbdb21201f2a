// Stand-in for the Google Play in-app billing client (IabHelper of the Play billing v3 helper that the app
// kept as com.eldarix.ae.iab; the real one talks to the Play Store's billing service, which is not here).
// It answers UNPAID: setup succeeds, the inventory holds no purchase, and every purchase flow ends without a
// purchase, with Play's answer "item unavailable" (4): no product can be bought here.
// TEST USE ONLY: the package-private setPaidForTest(true) makes purchase flows end paid (the item then is
// owned, shows in the inventory, and an in-app item can be consumed). Only test code in package
// com.eldarix.ae.iab may call it; no app code, setting or key does.
// Callbacks come on the main thread; no purchase is signed or verified.
package com.eldarix.ae.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldarix.ae.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_ITEM_TYPE = "standin.ITEM_TYPE";

    /** Whether purchase flows end paid: false except when test code sets it. */
    private static boolean sPaid;
    /** What the Play account owns, by SKU, across helpers. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDisposed;
    private String mAsyncOperation;
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    /**
     * TEST USE ONLY (see the top of this file): true makes later purchase flows end paid; false (as at start)
     * makes them end unpaid and forgets every owned item.
     */
    static void setPaidForTest(boolean paid) {
        synchronized (sOwned) {
            sPaid = paid;
            if (!paid) {
                sOwned.clear();
            }
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (sOwned) {
                    for (Purchase purchase : sOwned.values()) {
                        inventory.addPurchase(purchase);
                    }
                }
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Play's purchase screen is not here: the flow ends on the main thread with the answer that screen
     * would give, through handleActivityResult. Unpaid, that is Play's "item unavailable" (4).
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, final int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;

        final Intent answer = new Intent();
        final int resultCode;
        boolean paid;
        synchronized (sOwned) {
            paid = sPaid;
        }
        if (paid) {
            resultCode = Activity.RESULT_OK;
            answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchaseJson(sku, itemType, extraData));
            answer.putExtra(RESPONSE_INAPP_SIGNATURE, "");
        } else {
            resultCode = Activity.RESULT_OK;
            answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        answer.putExtra(RESPONSE_ITEM_TYPE, itemType);
        Logger.i("aetrace.iab", "purchase flow for " + sku + " (" + itemType + ") ends " + (paid ? "paid" : "unpaid"));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, answer);
            }
        });
    }

    private String purchaseJson(String sku, String itemType, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.standin-" + UUID.randomUUID().toString());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload != null ? developerPayload : "");
            json.put("purchaseToken", "standin-token-" + UUID.randomUUID().toString());
            json.put("autoRenewing", ITEM_TYPE_SUBS.equals(itemType));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the purchase flow of that request code; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String itemType = mPurchasingItemType;
        mPurchaseListener = null;
        flagEndAsync();
        if (mDisposed) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            Purchase purchase;
            try {
                purchase = new Purchase(itemType, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            synchronized (sOwned) {
                sOwned.put(purchase.getSku(), purchase);
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION,
                            "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else {
                    Purchase removed;
                    synchronized (sOwned) {
                        removed = sOwned.remove(purchase.getSku());
                    }
                    result = removed != null
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
                }
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}
