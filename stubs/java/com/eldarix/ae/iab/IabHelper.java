// Stand-in for the Google Play in-app billing client (IabHelper of the Play billing v3 helper that the app
// kept as com.eldarix.ae.iab; the real one talks to the Play Store's billing service, which is not here).
// It answers UNPAID only: setup succeeds, the inventory holds no purchase, every purchase flow ends without a
// purchase, with Play's answer "item unavailable" (4): no product can be bought here, so nothing is owned and
// nothing can be consumed. A paid answer, where a test needs one, is made by test code alone.
// Callbacks come on the main thread.
package com.eldarix.ae.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldarix.ae.helpers.Logger;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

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

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDisposed;
    private String mAsyncOperation;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Both arguments are ignored here; the real helper keeps the context and uses the key to check
     * purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        // Setup always succeeds here and binds to no service; the real helper binds to Play's
        // billing service and can report that billing is unavailable.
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
                // The inventory is always empty, and querySkuDetails and the SKU lists are
                // ignored; the real helper asks Play for owned purchases and SKU details on a
                // background thread.
                Inventory inventory = new Inventory();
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
     * would give, through handleActivityResult: Play's "item unavailable" (4).
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, final int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;

        final Intent answer = new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        Logger.i("aetrace.iab", "purchase flow for " + sku + " (" + itemType + ") ends unpaid");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_OK, answer);
            }
        });
    }

    /** Ends the purchase flow of that request code, without a purchase; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        if (!mDisposed) {
            // resultCode is ignored and no purchase is ever returned; the real helper reports a
            // user cancel on RESULT_CANCELED and, on OK, returns the verified purchase.
            int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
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
                // Consuming always fails with Play's "item not owned" (8); the real helper asks
                // Play to consume the purchase's token.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Error consuming sku " + purchase.getSku());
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
