/*
 * It is filled on IabHelper's worker thread through the package-private add methods and then
 * handed to the listener, so code outside the package can only read it. Both maps are keyed by
 * SKU.
 */
package com.galvovel.izurvive.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the owned items and the details of the listed items.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns the details of sku, or null when the store listed none.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Returns the purchase of sku, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * It walks the purchases, so it lists only owned SKUs of the given type, and querySkuDetails
     * asks for their details.
     */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // A second purchase with the same SKU replaces the first.
        purchaseMap.put(p.getSku(), p);
    }
}
