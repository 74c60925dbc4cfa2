/*
 * Wraps StoreBillingService behind a callback API. startSetup connects and records whether in-app
 * items and subscriptions are supported, and only after its successful result is delivered may
 * launchPurchaseFlow and queryInventoryAsync run. Each of those two claims a shared flag under
 * asyncLock through flagStartAsync and releases it through flagEndAsync once its outcome is known.
 * A purchase's answer is routed through handleActivityResult, which matches it against the
 * requestCode and listener stored when the flow began. Results travel through mainHandler, and the
 * disposed flag set by dispose makes every posted delivery return without calling anyone.
 */
package com.galvovel.izurvive.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Talks to the store's billing service for one activity: setup, purchase flow and inventory
 * queries. One asynchronous operation runs at a time; starting another meanwhile throws
 * IabAsyncInProgressException. Listeners are called on the main thread. Call dispose when done.
 */
public class IabHelper {

    // Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = StoreBillingService.ITEM_TYPE_INAPP;
    public static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    /**
     * The store's public key, kept as handed in. Nothing here decodes it; purchase records are
     * taken as the store service gives them.
     */
    private final String signatureBase64;
    /**
     * This handler is bound to the main looper whatever thread builds the helper, so every posted
     * listener call runs on the UI thread.
     */
    private final Handler mainHandler;

    /**
     * The service is null until startSetup connects and becomes null again after dispose.
     * queryInventoryAsync copies it into a local, so its worker thread never reads this field.
     */
    private StoreBillingService service;
    private boolean debugLog = false;
    /**
     * It is set only inside the posted setup delivery, just before the listener runs, so a
     * purchase or query started from within onIabSetupFinished already passes checkSetupDone.
     */
    private boolean setupDone = false;
    /**
     * Once true it is never reset. startSetup, launchPurchaseFlow and queryInventoryAsync throw
     * from then on, and pending posted deliveries are dropped.
     */
    private boolean disposed = false;
    /**
     * It stays false unless the subs check in startSetup returns OK, and inventory queries skip
     * subscriptions while it is false.
     */
    private boolean subscriptionsSupported = false;

    private final Object asyncLock = new Object();
    /**
     * It is guarded by asyncLock because the inventory worker thread clears it while the main
     * thread may try to start another operation. asyncOperation only names the running operation
     * for the exception message.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    // The purchase flow waiting for its result
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the caller's
        // activity; it supplies the package name and the store connection.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Connects to the store and checks that it supports in-app billing. The listener hears the
     * outcome later, on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Only a setup that succeeded blocks a second call; after a failure setupDone stays false
        // and setup may be tried again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");

        IabResult result;
        try {
            // The connection and the checks run on the calling thread, and any RuntimeException
            // from them becomes IABHELPER_REMOTE_EXCEPTION instead of escaping.
            service = StoreBillingService.connect(context);
            String packageName = context.getPackageName();
            int response = service.isBillingSupported(packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Error checking for billing support.");
            } else {
                // This is asked only once in-app billing is confirmed. A non-OK answer does not
                // fail setup; it just leaves subscriptions out of later inventory queries.
                subscriptionsSupported = service.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                logDebug("Subscriptions " + (subscriptionsSupported ? "" : "NOT ") + "available.");
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
            }
        } catch (RuntimeException e) {
            Timber.e(e, "In-app billing: setup failed");
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Exception while setting up in-app billing.");
        }

        // The result is already known here, but it is still posted, so setupDone and the listener
        // change on the UI thread and only after startSetup has returned.
        final IabResult setupResult = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = setupResult.isSuccess();
                if (listener != null) {
                    listener.onIabSetupFinished(setupResult);
                }
            }
        });
    }

    /**
     * Starts the purchase of a one-time item. The outcome reaches listener through
     * handleActivityResult with the given requestCode; when the store refuses at once (for
     * example, the item is already owned) listener hears it right away.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The flag is claimed before any store call, and each early return below releases it so
        // that a later purchase or query can start.
        flagStartAsync("launchPurchaseFlow");

        final StoreBillingService.ScreenResult screenResult;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
            int response = service.getBuyResponse(context.getPackageName(), sku, ITEM_TYPE_INAPP);
            // An immediate refusal, for example response 7, reaches listener synchronously on the
            // calling thread and releases the flag.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Timber.e("In-app billing: unable to buy item, error response: %s", getResponseDesc(response));
                flagEndAsync();
                if (listener != null) {
                    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                }
                return;
            }

            // These are stored before the screen is shown, so that handleActivityResult can match
            // its answer to this flow.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = ITEM_TYPE_INAPP;
            screenResult = service.showPurchaseScreen(act, sku);
        } catch (RuntimeException e) {
            // A failure while asking for or showing the purchase screen releases the flag and
            // reports -1001 to listener on the calling thread.
            Timber.e(e, "In-app billing: purchase flow failed");
            flagEndAsync();
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "Remote exception while starting purchase flow"), null);
            }
            return;
        }

        // The store's purchase screen answers like an activity result; it is handled on the main
        // thread by the same path as a result passed on from onActivityResult.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If dispose ran first, the screen's answer is dropped and the listener never
                // hears it.
                if (!disposed) {
                    handleActivityResult(requestCode, screenResult.resultCode, screenResult.data);
                }
            }
        });
    }

    /**
     * Hands a purchase screen's activity result to the waiting purchase listener. Returns false
     * when requestCode is not the one of the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This check comes before the disposed and setup checks, so an unrelated result returns
        // false instead of throwing. dispose nulls purchaseListener, so a late result after
        // dispose also returns false here.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");

        // end of async purchase operation
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so a second delivery of the same answer,
        // from the posted runnable and from onActivityResult, returns false. The listener may also
        // start a new purchase from inside its callback.
        purchaseListener = null;

        if (data == null) {
            Timber.e("In-app billing: null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as OK. With RESULT_OK and purchase data present,
        // the purchase succeeds.
        int responseCode = data.getIntExtra(StoreBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(StoreBillingService.INAPP_PURCHASE_DATA);

        // The cases are: RESULT_OK with response 0 succeeds; RESULT_OK with another response, say
        // 7, passes that 7 on; RESULT_CANCELED gives -1005 whatever the store said; any other
        // result code gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Purchase requires productId, so a record without it is reported as -1002 with no
                // purchase.
                purchase = new Purchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                Timber.e(e, "In-app billing: failed to parse purchase data.");
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but the store's response was not
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            Timber.e("In-app billing: purchase failed. Result code: %d. Response: %s", resultCode,
                    getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned items and, when querySkuDetails is set, the details of the owned items
     * and of moreItemSkus / moreSubsSkus, on a background thread. The listener hears the outcome
     * on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is released on the worker thread before the result is posted, so the listener
        // may start the next operation from its callback.
        flagStartAsync("refresh inventory");
        final StoreBillingService queryService = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = new Inventory();
                try {
                    // Owned items are added before their details are asked for, because
                    // querySkuDetails takes the owned SKUs from the inventory. Subscriptions
                    // follow only when setup found them supported.
                    queryPurchases(queryService, inventory, ITEM_TYPE_INAPP);
                    if (querySkuDetails) {
                        querySkuDetails(queryService, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (subscriptionsSupported) {
                        queryPurchases(queryService, inventory, ITEM_TYPE_SUBS);
                        if (querySkuDetails) {
                            querySkuDetails(queryService, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                        }
                    }
                } catch (JSONException e) {
                    Timber.e(e, "In-app billing: failed to parse inventory data.");
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    // On any failure the listener gets a null inventory, never a partly filled
                    // one.
                    inventory = null;
                } catch (RuntimeException e) {
                    Timber.e(e, "In-app billing: inventory query failed.");
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    inventory = null;
                }

                flagEndAsync();

                final IabResult queryResult = result;
                final Inventory queryInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(queryResult, queryInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Disconnects from the store. Listeners that have not been called yet will not be called.
     */
    public void dispose() {
        logDebug("Disposing.");
        // A second call skips disconnect, because service is already null by then.
        setupDone = false;
        if (service != null) {
            service.disconnect();
        }
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    private void queryPurchases(StoreBillingService queryService, Inventory inventory, String itemType) throws JSONException {
        logDebug("Querying owned items, item type: " + itemType);
        // One unreadable record aborts the whole query with JSONException. A record whose SKU
        // matches an earlier one replaces that one in the inventory.
        for (String purchaseData : queryService.getPurchases(context.getPackageName(), itemType)) {
            inventory.addPurchase(new Purchase(itemType, purchaseData));
        }
    }

    private void querySkuDetails(StoreBillingService queryService, Inventory inventory, String itemType,
                                 List<String> moreSkus) throws JSONException {
        // Owned SKUs come first, then the extra SKUs not yet listed, so each SKU is asked for
        // once; owned [a] with moreSkus [a, b] gives [a, b].
        List<String> skuList = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no SKUs the store is not called, and the inventory has no details of this type.
        if (skuList.isEmpty()) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return;
        }
        for (String details : queryService.getSkuDetails(context.getPackageName(), itemType, skuList)) {
            inventory.addSkuDetails(new SkuDetails(itemType, details));
        }
    }

    /**
     * A readable description of a store response code or helper error code.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "7:Item Already Owned";
            case IABHELPER_REMOTE_EXCEPTION:
                return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            default:
                // Any other code, for example 2, gives "2:Unknown".
                return code + ":Unknown";
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the set share one lock, so two threads cannot both find the flag clear and
        // start.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + asyncOperation + ") is in progress.");
            }
            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Timber.d("In-app billing: %s", msg);
        }
    }

    /**
     * Thrown when an asynchronous operation is started while another one runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
