package com.lorrono.eflhandbook.utility;

/**
 * Listing details of an in-app product, the value type of Inventory's skuDetails map. The app reads
 * no details, so it holds none.
 */
public class SkuDetails {
}
