/*
 * Keeps the raw JSON and the item type as given, and pulls only productId out of the record when
 * constructed.
 */
package com.galvovel.izurvive.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the store's JSON purchase record.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: a record without it makes the constructor throw JSONException,
        // which IabHelper reports as a bad response.
        this.sku = o.getString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
