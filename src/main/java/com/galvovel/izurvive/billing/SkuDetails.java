/*
 * IabHelper.querySkuDetails builds one of these from each details record, and each is stored in
 * the Inventory under its productId.
 */
package com.galvovel.izurvive.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one item, read from the store's JSON details record.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        // A missing productId throws JSONException, while optString gives an empty price when the
        // record has none.
        this.sku = o.getString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /**
     * The formatted price, including its currency sign, as the store shows it.
     */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "):" + sku + " " + price;
    }
}
