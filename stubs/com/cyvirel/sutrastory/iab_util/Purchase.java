/*
 * Keeps only the product id and payload; the sample's Purchase also carries an order id, token and
 * signature.
 */
package com.cyvirel.sutrastory.iab_util;

/**
 * Part of the billing stand-in (see IabHelper): one owned product.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
