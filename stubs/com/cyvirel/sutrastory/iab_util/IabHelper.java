/*
 * Every listener is called at once on the caller's thread, whereas the sample helper this imitates
 * binds a billing service and answers later; the constructor ignores its context and key, and
 * ownedSkus is static, so it is shared by all instances and lasts until the next
 * setOwnedSkusForTest call.
 */
package com.cyvirel.sutrastory.iab_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper, which no package registry serves; billing itself is
 * not rebuilt. It answers unpaid: setup succeeds, the inventory holds no purchase, and every
 * purchase flow ends in a failure result. Only a test's own call to setOwnedSkusForTest puts a
 * purchase into the inventory.
 */
public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final Set<String> ownedSkus = new LinkedHashSet<>();
    private boolean debugLogging;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String publicKey) {
    }

    /** For tests only: the products the inventory reports as bought from now on. */
    public static void setOwnedSkusForTest(String... skus) {
        ownedSkus.clear();
        Collections.addAll(ownedSkus, skus);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus) {
            inventory.addPurchase(new Purchase(sku, ""));
        }
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (debugLogging) {
            Log.d("IabHelper", "purchase flow for " + sku + ", request " + requestCode);
        }
        listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE,
                "Billing is not available."), null);
    }

    /** No purchase screen is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        debugLogging = false;
    }
}
