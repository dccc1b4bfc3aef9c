/*
 * Runs in-app billing for the premium upgrade. The constructor creates the helper and starts
 * setup, and a successful setup queries the inventory. The inventory listener records the premium
 * flag in static fields, which isPremiumUser reads. launchUpgradePurchase starts the purchase
 * flow, and the purchase listener updates the same flag. Each callback returns early once
 * disposeHelper has nulled the helper.
 */
package com.cyvirel.sutrastory.iab;

import android.app.Activity;
import android.util.Log;

import com.cyvirel.sutrastory.AppUtils;
import com.cyvirel.sutrastory.iab_util.IabHelper;
import com.cyvirel.sutrastory.iab_util.IabResult;
import com.cyvirel.sutrastory.iab_util.Inventory;
import com.cyvirel.sutrastory.iab_util.Purchase;

/**
 * In-App Billing service.
 * Sets up the billing helper, queries the inventory and runs the premium upgrade purchase.
 */
public class IABservice
{
    /**
     * Context for the helper and for error display; it stays null when the constructor is given
     * null.
     */
    private Activity activity = null;

    // whether the user is upgraded to premium
    public static boolean isPremium;

    // whether we know their inventory (e.g. premium version), i.e. isPremium is accurate
    public static boolean inventoryLoaded;

    /**
     * Non-null from construction until disposeHelper; the callbacks use null as the sign that the
     * service was released.
     */
    IabHelper helper = null;

    /*
     * Check whether user is premium, synchronously.
     * Can only do this after we have secured inventoryLoaded
     */
    public static boolean isPremiumUser()
    {
        // Until the inventory listener has set inventoryLoaded, this returns false whatever
        // isPremium holds.
        if (!inventoryLoaded) return false;
        return isPremium;
    }

    /*
     * Creates instance of the helper
     */
    private void initHelper()
    {
        // The guard stops a second call from replacing a helper whose setup is already under way.
        if (helper == null)
        {
            /* base64-encoded RSA public key
             * IMPORTANT: This is not your developer public key, it's the Google
             * Play generated public key for this application.
             */
            String APP_PURCHASE_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            Log.e("SutraStory", "Creating IAB helper.");
            helper = new IabHelper(activity, APP_PURCHASE_KEY);
            helper.enableDebugLogging(true);

            Log.e("SutraStory", "Starting setup.");
            // Setup finishes asynchronously, and only a successful setup goes on to the inventory
            // query, so after a failure inventoryLoaded stays false.
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    Log.e("SutraStory", "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        showError("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (helper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.e("SutraStory", "Setup successful. Querying inventory.");
                    helper.queryInventoryAsync(inventoryListener);
                }
            });
        }
    }

    /**
     * Constructor
     * @param activity if this is provided, use this in all callbacks
     */
    public IABservice(Activity activity) {
        if (activity != null) {
            this.activity = activity;
        }

        // Setup begins here, so the helper exists as soon as the constructor returns.
        initHelper();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                showError("Failed to query inventory: " + result);
                return;
            }

            // Only the premium_version SKU is looked up, and other owned items are ignored.
            Purchase upgradePurchase = inventory.getPurchase("premium_version");


            // Do we have the upgrade?
            IABservice.isPremium = upgradePurchase != null
                    && verifyPurchase(upgradePurchase);
            Log.d("SutraStory", "User is " + (IABservice.isPremium ? "PREMIUM" : "NOT PREMIUM"));

            // This is set only after a successful query, so isPremiumUser can now return
            // isPremium. A failed query leaves both flags as they were.
            inventoryLoaded = true;
        }
    };

    // Releases the billing helper
    void disposeHelper()
    {
        if (helper != null)
        {
            // Nulling the field after dispose is what the listeners test to skip their work once
            // the activity is gone.
            helper.dispose();
            helper = null;
            Log.e("SutraStory", "Destroying iab mHelper.");
        }
    }

    void showError(String message) {
        Log.e("SutraStory", "**** Error: " + message);
        AppUtils.showError(activity, "Error: " + message);
    }

    // Called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.e("SutraStory", "Purchase finished: " + result + ", purchase: " + purchase);
            // The flag is cleared first, so any outcome other than a verified premium_version
            // purchase leaves the user marked not premium, including a disposed helper.
            isPremium = false;

            // if we were disposed of in the meantime, quit.
            if (helper == null) return;


            if (result.isFailure())
            {
                showError("Error purchasing: " + result);

            }
            else if (!verifyPurchase(purchase))
            {
                showError("Error purchasing. Authenticity verification failed.");

            }
            else
            {
                Log.e("SutraStory", "Purchase successful.");

                // A successful purchase of any other SKU leaves isPremium false.
                if (purchase.getSku().equals("premium_version"))
                {
                    Log.e("SutraStory", "Purchase is premium upgrade. Congratulating user.");
                    AppUtils.showError(activity, "Thank you for upgrading to premium!");
                    isPremium = true;
                }
            }
        }
    };

    // Reads the payload but accepts every purchase
    private boolean verifyPurchase(Purchase p)
    {
        p.getDeveloperPayload();
        return true;
    }

    // Starts the purchase flow for the premium upgrade
    void launchUpgradePurchase(Activity activity) {

        // empty developer payload
        String payload = "";

        // Uses the helper created in the constructor, so it must not be called after
        // disposeHelper; the outcome is reported to purchaseListener.
        helper.launchPurchaseFlow(activity, "premium_version", 10001, purchaseListener, payload);
    }
}
