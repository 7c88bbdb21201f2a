/*
 * Drives Google Play in-app billing through IabHelper in one of two modes, chosen by the factory
 * method used. Every instance starts setup on a background AsyncTask; once setup succeeds the
 * inventory is queried, or a shared static copy is reused, and onPaymentPreparationFinished then
 * branches. The subscription-info mode uploads the owned purchases as JSON to a server variable.
 * The purchase mode consumes any earlier non-subscription purchase of the item, launches the
 * purchase flow, then asks the FragmentMain to refresh with purchase flags and consumes the
 * purchase.
 */
package com.eldarix.ae.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.eldarix.ae.CustomApplication;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.iab.IabHelper;
import com.eldarix.ae.iab.IabResult;
import com.eldarix.ae.iab.Inventory;
import com.eldarix.ae.iab.Purchase;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RestClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PaymentHelper {

    /**
     * Passed to every purchase flow launch; results arrive through handleActivityResult.
     */
    public static final int RC_REQUEST = 10001; // the request code to check the result

    /**
     * Static, so an inventory fetched by one instance is reused by later purchase-mode instances
     * instead of querying again.
     */
    private static Inventory lastInventory;
    private static final String LOG_TAG = PaymentHelper.class.getSimpleName();
    private String base64EncodedPublicKey = "";
    /**
     * Assigned both inside getHelper on the background thread and again in onPostExecute; null
     * until then and after onDestroy.
     */
    private IabHelper paymentHelper;
    private FragmentMain vc;
    private MainMenuItem menuItem;
    private Inventory inventoryPurchases;
    /**
     * True only for the subscription-info mode; it selects the branch in
     * onPaymentPreparationFinished and disables reuse of lastInventory.
     */
    private boolean sendInventoryAfterInit=false;

    // Listener that's called when a purchase flow finishes
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            sendSubscriptionInfoAndRefreshAction(result, purchase);
        }
    };

    // Listener that's called when we finish querying the items we own
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // Both inventory fields are set before the failure check, so a failed query still
            // overwrites them.
            Logger.d("aetrace", "onQueryInventoryFinished");

            lastInventory = inventory;
            inventoryPurchases = inventory;

            if (result.isFailure()) {
                Logger.e("aetrace", "Failed to query inventory: " + result);
                return;
            }

            onPaymentPreparationFinished(inventory);
        }
    };

    /**
     * Subscription-info mode: there is no menu item or fragment, so
     * refreshActionForPurchaseCompleted returns at once for this instance.
     */
    private PaymentHelper() {
        sendInventoryAfterInit = true;
        init();
    }

    /**
     * Purchase mode: menuItem supplies the product id and type, and vc receives the refresh when
     * the purchase ends.
     */
    private PaymentHelper(MainMenuItem menuItem, FragmentMain vc) {
        this.menuItem = menuItem;
        this.vc = vc;
        init();
    }

    // Convenience factory methods, instead of a constructor.
    static public PaymentHelper createAndPurchaseItem(MainMenuItem menuItem, FragmentMain vc) {
        PaymentHelper paymentHelper = new PaymentHelper(menuItem, vc);
        return paymentHelper;
    }

    static public PaymentHelper createAndSendSubscriptionInfo() {
        PaymentHelper paymentHelper = new PaymentHelper();
        return paymentHelper;
    }

    /**
     * An empty key shows an error but does not stop the task; getHelper then creates no IabHelper
     * and returns null.
     */
    private void init() {

        try {
            base64EncodedPublicKey = AppData.getApplicationSettings().getConfig().getAndroid_payments_key();

            if (TextUtils.isEmpty(base64EncodedPublicKey)) {
                base64EncodedPublicKey = "";
                ErrorsHandler.showError("Invalid application public key", "Please set android_payments_key key in loginuser", false);
            }

            // The task must run on a worker thread because getHelper throws on the main thread.
            new AsyncTask<Void, Void, IabHelper>() {
                @Override
                protected IabHelper doInBackground(Void... params) {
                    // getHelper() refuses to run on the main thread
                    return getHelper();
                }

                @Override
                protected void onPostExecute(IabHelper iabHelper) {
                    paymentHelper = iabHelper;
                    super.onPostExecute(iabHelper);
                }
            }.execute();
        } catch (Exception e1) {
            Logger.e("aetrace", "Can not retrieve the IN APP Billing helper.");
        }
    }

    private void onPaymentPreparationFinished(Inventory inventory) {
        // Uploads the inventory's purchases on the thread pool executor, so it can run in parallel
        // with other AsyncTasks.
        if (sendInventoryAfterInit) {
            SendSubscriptionInfoTask task = new SendSubscriptionInfoTask(
                    inventoryPurchases.getAsJsonArray());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            try {
                final String productId = menuItem.getProductId();

                Purchase prevPurchase = inventory.getPurchase(productId);
                // An earlier purchase that is not a subscription is consumed first, and buy is
                // called only from the consume callback, whatever that callback's result.
                if (prevPurchase != null && !prevPurchase.getItemType().equals("subs")) {
                    getPaymentHelperInstance().consumeAsync(inventory.getPurchase(productId), new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            try {
                                buy(AppData.getCurrentActivity(), productId, menuItem.getProductType());
                            } catch (CannotProcessPaymentException e) {
                                Logger.e("aetrace", "", e);
                            }
                        }
                    });
                } else {
                    buy(AppData.getCurrentActivity(), productId, menuItem.getProductType());
                }

            } catch (IabHelper.IabAsyncInProgressException | CannotProcessPaymentException e) {
                Logger.e("aetrace", "", e);
            }
        }
    }

    /**
     * Creates the helper at most once per instance and starts setup; the setup callback drives the
     * rest of the flow.
     */
    private IabHelper getHelper() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("Cannot call iab helper on main thread");
        }

        if (paymentHelper == null && !base64EncodedPublicKey.isEmpty()) {
            paymentHelper = new IabHelper(CustomApplication.getAppContext(), base64EncodedPublicKey);

            try {
                paymentHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isFailure() && paymentHelper != null) {

                            // The synthetic IabResult(0, "") is passed to the inventory listener,
                            // where it must not count as a failure so that
                            // onPaymentPreparationFinished runs with the cached inventory.
                            if (lastInventory != null && !sendInventoryAfterInit){
                                Logger.d("aetrace", "Using previous inventory.");
                                inventoryListener.onQueryInventoryFinished(new IabResult(0, ""), lastInventory);
                                return;
                            }

                            Logger.d("aetrace", "Setup successful. Querying inventory.");
                            try {
                                // The first argument is false, so only owned purchases are fetched
                                // and no item details are requested.
                                paymentHelper.queryInventoryAsync(false, null, null, inventoryListener);
                            } catch (Exception e) {
                                Logger.e("aetrace", "Can not query Inventory async", e);
                            }
                        } else {

                            // On an emulator, response 3 (billing unavailable per convertError) is
                            // treated as a completed purchase with value "1" instead of showing an
                            // error.
                            if (result.getResponse() == 3 && GlobalHelper.isEmulator()) {
                                refreshActionForPurchaseCompleted("1", null);
                            } else {
                                ErrorsHandler.showError("Inapp purchase error:", result.getMessage(), false);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.e("aetrace", "Can not initialize the payment helper", e);
            }
        }

        return paymentHelper;
    }

    /**
     * The product id is lowercased before launch, and refreshActionForPurchaseCompleted lowercases
     * it the same way.
     */
    private void buy(Activity context, String productId, String type) throws CannotProcessPaymentException {
        String productIdLowerCase = productId.toLowerCase();
        String developerPayloadString = "";

        try {
            switch (type) {
                case "subs":
                    paymentHelper.launchSubscriptionPurchaseFlow(context, productIdLowerCase, RC_REQUEST, purchaseFinishedListener, developerPayloadString);
                    break;
                case "inapp":
                    paymentHelper.launchPurchaseFlow(context, productIdLowerCase, RC_REQUEST, purchaseFinishedListener, developerPayloadString);
                    break;
                // Any product type other than "subs" or "inapp" shows a configuration error and
                // launches nothing.
                default:
                    ErrorsHandler.showError("Inapp configuration error", "Please set 'subs' or 'inapp' for producttype_android field", false);
                    break;
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.d("aetrace", "", e);
            // An operation already in progress is reported to callers as response 3, "Billing
            // Unavailable".
            throw new CannotProcessPaymentException(new IabResult(3, "Billing Unavailable"));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists yet or after onDestroy, so the caller handles the
        // result itself.
        if (paymentHelper == null) return Boolean.FALSE;
        return paymentHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clearing vc makes later purchase callbacks skip the fragment refresh.
     */
    public void onDestroy() {
        Logger.d("aetrace", "Destroying Payment helper.");
        try {
            if (paymentHelper != null) {
                paymentHelper.dispose();
                paymentHelper = null;
            }
            vc = null;
        } catch (Exception e) {
            Logger.d("aetrace", "Can not dispose the payment helper.", e);
        }
    }

    /**
     * Maps the billing response codes noted below to user-facing text; any other code gives
     * "Unknown error".
     */
    private String convertError(IabResult result) {
        String error;
        switch (result.getResponse()) {
            case 2: //BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE
                error = "Network connection is down";
                break;
            case 3: //BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                error = "Billing API version is not supported for the type requested";
                break;
            case 4: //BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
                error = "Requested product is not available for purchase";
                break;
            case 6: //BILLING_RESPONSE_RESULT_ERROR
                error = "Fatal error during the API action";
                break;
            case 7: //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                error = "Failure to purchase since item is already owned";
                break;
            case 8: //BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                error = "Failure to consume since item is not owned";
                break;
            default:
                error = "Unknown error";
        }
        return error;
    }

    private IabHelper getPaymentHelperInstance() {
        return paymentHelper;
    }

    /**
     * Fire-and-forget consume; the result is only logged, and a null purchase is ignored.
     */
    private static void consumePurchase(PaymentHelper helper, final Purchase purchase) {
        if (purchase != null) {
            try {
                helper.getPaymentHelperInstance().consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Logger.d("aetrace", "The purchase is consumed:" + result);
                    }
                });
            } catch (Exception e) {
                Logger.e("aetrace", "", e);
            }
        }
    }

    /**
     * Returns early once onDestroy has disposed the helper, so a late callback does nothing.
     */
    private void sendSubscriptionInfoAndRefreshAction(IabResult result,
                                                      final Purchase purchase) {
        if (paymentHelper == null) {
            return;
        }

        if (result.isSuccess() || result.getResponse() == -1012) {
            // For a subscription the new purchase is added to the inventory and the full list is
            // uploaded; the refresh is delayed until the upload task finishes.
            if ("subs".equals(menuItem.getProductType())) {

                if (purchase != null) {
                    inventoryPurchases.addPurchase(purchase);
                }

                SendSubscriptionInfoTask task = new SendSubscriptionInfoTask(
                        inventoryPurchases.getAsJsonArray()) {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        refreshActionForPurchaseCompleted("1", purchase);
                    }
                };

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                refreshActionForPurchaseCompleted("1", purchase);
            }
        } else if (result.getResponse() == -1005) {
            // user cancelled, nothing to report
        } else {
            // Response 7 (already owned) only shows a toast; other failures refresh with value "2"
            // and then show the toast.
            if (result.getResponse() == 7) {
                Toast.makeText(AppData.getCurrentActivity(), convertError(result), Toast.LENGTH_LONG)
                        .show();
            } else {
                refreshActionForPurchaseCompleted("2", purchase);
                Toast.makeText(AppData.getCurrentActivity(), convertError(result), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void refreshActionForPurchaseCompleted(String value, Purchase purchase) {
        // Needs both fields, so it has no effect in subscription-info mode or after onDestroy.
        if (menuItem == null || vc == null) {
            return;
        }

        String menuId = menuItem.getId();
        RefreshActionFlags flags = new RefreshActionFlags();
        flags.purchase_completed = value;
        flags.setMenuId(menuId);
        flags.purchase_product_id = menuItem.getProductId().toLowerCase();
        flags.forceRefreshAction = true;
        flags.keepUserData = true;

        // The fragment refreshes with forceRefreshAction and keepUserData set, and
        // purchase_completed carries "1" for success or "2" for failure.
        vc.refreshActionWithLoader(flags);

        // Any non-null purchase passed in is consumed after the refresh is requested, including
        // the one from a subscription flow.
        if (purchase != null) {
            consumePurchase(this, purchase);
        }
    }

    private static final class CannotProcessPaymentException extends Exception {

        private static final long serialVersionUID = -5760373399068936730L;

        /**
         * Carries the billing result that caused the failure, alongside the message given to the
         * superclass.
         */
        private IabResult result;

        CannotProcessPaymentException(IabResult result) {
            super(result.getMessage());
            this.result = result;
        }

        public IabResult getResult() {
            return result;
        }
    }

    /**
     * Posts {"info": [...]} to the server variable subscription_info_android; a null array is sent
     * as an empty list.
     */
    private static class SendSubscriptionInfoTask extends
            AsyncTask<Void, Void, Void> {
        private JsonArray purchases;

        SendSubscriptionInfoTask(JsonArray purchases) {
            this.purchases = purchases;
        }

        @Override
        protected Void doInBackground(Void... params) {
            RestClient client = new RestClient();
            String valueToSend;
            JsonObject jsonObject = new JsonObject();

            if (purchases != null) {
                jsonObject.add("info", purchases);
            } else {
                jsonObject.add("info", new JsonArray());
            }

            valueToSend = new Gson().toJson(jsonObject);

            client.updateVariableWithName("subscription_info_android", valueToSend);

            return null;
        }
    }

}
