/*
 * Offers only getPurchase and holds no product details, unlike the sample's Inventory.
 */
package com.cyvirel.sutrastory.iab_util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (see IabHelper): the purchases owned, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
