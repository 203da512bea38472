package com.lorrono.eflhandbook.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app product, read from the purchase data that the billing service signed.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject purchase = new JSONObject(jsonPurchaseInfo);
        sku = purchase.getString("productId");
        developerPayload = purchase.optString("developerPayload");
    }

    /** Returns the product id. */
    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }
}
