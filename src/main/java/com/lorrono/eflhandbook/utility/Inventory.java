package com.lorrono.eflhandbook.utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    /**
     * Both maps are keyed by product ID.
     */
    public Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        // Returns null when the product has no recorded purchase.
        return purchases.get(sku);
    }

    /** Returns whether or not there exists a purchase of the given product. */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Return whether or not details about the given product are available. */
    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally.
     */
    public void erasePurchase(String sku) {
        // Erasing an unknown product does nothing.
        if (purchases.containsKey(sku)) purchases.remove(sku);
    }
}
