/*
 * Screen for buying the premium upgrade. onCreate builds an IABservice, which starts billing setup
 * and then an asynchronous inventory query. onResume and the upgrade button redraw the purchase
 * button and the result text from the service's static premium state. onActivityResult passes
 * activity results to the service's helper, and onDestroy releases that helper. The screen shows
 * the purchased text only once the inventory has loaded and marked the user premium.
 */
package com.cyvirel.sutrastory.iab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.sutrastory.R;

/*
 * IAB (In-App-Billing) activity
 *
 * Lets the user buy the premium upgrade and shows whether it has been purchased.
 * The billing work itself is done by IABservice.
 */
public class IABActivity extends AppCompatActivity
{
    private TextView purchaseResultView = null;

	// billing service used by this activity
	IABservice billingService = null;

	// display the purchase-related UI elements (including whether user has done a purchase)
	// and hide the purchase button once the user is premium
	final void updatePurchaseUi()
	{
		// The button is visible only while isPremiumUser returns false, which includes the time
		// before the inventory query finishes.
		boolean btnPurchase = IABservice.isPremiumUser() ? false: true;
		findViewById(R.id.btn_purchase).setVisibility(btnPurchase ? View.VISIBLE : View.GONE);

		purchaseResultView = findViewById(R.id.txt_purchase_result);
		purchaseResultView.setText(
			IABservice.isPremiumUser() ?
		    R.string.str_purchase_result_purchased : R.string.str_purchase_result_unknown);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("SutraStory", "onActivityResult(" + requestCode +"," + resultCode + "," + data);
		if (billingService != null && billingService.helper != null)
		{
			// A false return means the helper did not handle this result, so the framework's
			// default handling gets it.
			if (!billingService.helper.handleActivityResult(requestCode, resultCode, data))
			{
				// not handled by the billing helper, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				Log.e("SutraStory", "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iab);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        billingService = new IABservice(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.iab, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After this the service's helper is null, so setup, inventory and purchase callbacks that
		// arrive later return without acting.
		billingService.disposeHelper();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up navigation finishes with RESULT_OK for the caller and still falls through to the
			// default handling below.
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// update UI with the current purchase state
		updatePurchaseUi();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	public void onUpgradeAppButtonClicked(View view)
	{
		Log.e("SutraStory", "Upgrade button clicked; launching purchase flow for upgrade.");

		// launch the purchase UI
		billingService.launchUpgradePurchase(this);

		updatePurchaseUi();
	}
}
