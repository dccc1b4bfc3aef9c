/*
 * Reacts to the end of a consume operation. It stops if the activity's billing service or its
 * helper has been released, and reports a failure through the service's error display. In every
 * other case it refreshes the activity's purchase UI, and the activity field must be set before
 * the callback fires.
 */
package com.cyvirel.sutrastory.iab;

import android.util.Log;

import com.cyvirel.sutrastory.iab_util.IabHelper;
import com.cyvirel.sutrastory.iab_util.IabResult;
import com.cyvirel.sutrastory.iab_util.Purchase;

/*
 * Called when a consume operation has finished; refreshes the activity's purchase UI.
 */
class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener
{
    IABActivity activity;

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result)
    {
        Log.e("SutraStory", "Consumption finished. Purchase: " + purchase + ", result: " + result);


        // if we were disposed of in the meantime, quit.
        if (activity.billingService == null || activity.billingService.helper == null) return;

        if (result.isSuccess())
        {
            Log.e("SutraStory", "Consumption successful. Provisioning.");
        }
        else
        {
            activity.billingService.showError("Error while consuming: " + result);
        }
        // Runs after both success and failure, so the button and the text follow the current
        // static premium state.
        activity.updatePurchaseUi();


        Log.e("SutraStory", "End consumption flow.");
    }
}
