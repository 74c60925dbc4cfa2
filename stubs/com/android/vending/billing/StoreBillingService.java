/*
 * Stand-in for the app store's in-app billing service (the store-side endpoint that the app's
 * IabHelper talks to). No store is reachable here, so this stand-in answers UNPAID: it lists every
 * requested item with a price, owns nothing, and its purchase screen always closes without a
 * purchase, the way a user cancelling it would. Only a test's own call to recordPurchaseForTest
 * makes an item owned. It makes no keys and signs nothing.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StoreBillingService {

    // Billing response codes, as the store reports them.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";

    // Extras of the purchase screen's result intent.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /**
     * The stand-in's list price of every item, shown in the device's currency format.
     */
    private static final double LIST_PRICE = 0.99;

    /**
     * Items owned in this process. Empty unless a test records a purchase.
     */
    private static final Set<String> ownedSkus = new LinkedHashSet<>();

    private boolean connected;

    private StoreBillingService() {
        connected = true;
    }

    /**
     * Connects to the store's billing service.
     */
    public static StoreBillingService connect(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return new StoreBillingService();
    }

    public synchronized void disconnect() {
        connected = false;
    }

    /**
     * The store sells one-time items only.
     */
    public int isBillingSupported(String packageName, String itemType) {
        checkConnected();
        return ITEM_TYPE_INAPP.equals(itemType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * One JSON details record ({@code productId, type, price}) for each requested SKU.
     */
    public List<String> getSkuDetails(String packageName, String itemType, List<String> skus) throws JSONException {
        checkConnected();
        String price = NumberFormat.getCurrencyInstance(Locale.getDefault()).format(LIST_PRICE);
        List<String> details = new ArrayList<>();
        if (!ITEM_TYPE_INAPP.equals(itemType)) {
            return details;
        }
        for (String sku : new LinkedHashSet<>(skus)) {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", itemType);
            o.put("price", price);
            details.add(o.toString());
        }
        return details;
    }

    /**
     * One JSON purchase record ({@code packageName, productId, purchaseState}) for each owned item.
     */
    public List<String> getPurchases(String packageName, String itemType) throws JSONException {
        checkConnected();
        List<String> purchases = new ArrayList<>();
        if (!ITEM_TYPE_INAPP.equals(itemType)) {
            return purchases;
        }
        synchronized (ownedSkus) {
            for (String sku : ownedSkus) {
                purchases.add(purchaseRecord(packageName, sku));
            }
        }
        return purchases;
    }

    /**
     * Whether the purchase screen can open for sku: RESULT_ITEM_ALREADY_OWNED for an owned item,
     * otherwise RESULT_OK.
     */
    public int getBuyResponse(String packageName, String sku, String itemType) {
        checkConnected();
        if (sku == null || !ITEM_TYPE_INAPP.equals(itemType)) {
            return RESULT_DEVELOPER_ERROR;
        }
        synchronized (ownedSkus) {
            return ownedSkus.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_OK;
        }
    }

    /**
     * Runs the store's purchase screen for sku and gives back what that screen returns as its
     * activity result. Nothing can be paid here, so the screen always closes cancelled, with
     * response RESULT_USER_CANCELED and no purchase data.
     */
    public ScreenResult showPurchaseScreen(Activity activity, String sku) {
        checkConnected();
        Intent data = new Intent();
        data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        return new ScreenResult(Activity.RESULT_CANCELED, data);
    }

    /**
     * Test hook: marks sku as owned, as if it had been bought elsewhere.
     */
    public static void recordPurchaseForTest(String sku) {
        synchronized (ownedSkus) {
            ownedSkus.add(sku);
        }
    }

    /**
     * Test hook: forgets every recorded purchase.
     */
    public static void resetForTest() {
        synchronized (ownedSkus) {
            ownedSkus.clear();
        }
    }

    private static String purchaseRecord(String packageName, String sku) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("packageName", packageName);
        o.put("productId", sku);
        o.put("purchaseState", 0);
        return o.toString();
    }

    private synchronized void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Billing service is not connected.");
        }
    }

    /**
     * The purchase screen's activity result.
     */
    public static final class ScreenResult {
        public final int resultCode;
        public final Intent data;

        ScreenResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
