/*
 * Activity base that creates a Billing helper, registers itself as its listener and starts setup
 * in onCreate. When setup succeeds, it asks Billing for details on a fixed list of four SKUs.
 * Billing then reports back through the listener methods below. Only the query result is logged;
 * the purchase and consume callbacks do nothing. Activity results must be passed on to Billing,
 * and onDestroy releases it, so mBilling is in use from onCreate to onDestroy.
 */
package jp.co.obraria.android.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.billing.util.DebugLog;
import jp.co.obraria.android.billing.util.IabResult;
import jp.co.obraria.android.billing.util.Purchase;
import jp.co.obraria.android.billing.util.SkuDetails;

@SuppressLint("Registered")
public class BillingBaseActivity extends Activity implements OnBillingEventListener {
	/**
	 * Assigned in onCreate, which onDestroy and onActivityResult both rely on having run.
	 */
	Billing mBilling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBilling = new Billing();
		// Registered before setup starts, so the setup callback has a listener to reach.
		mBilling.setOnBillingEventListener(this);
		mBilling.startSetup(this, "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBilling.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 * must do from Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity's own super handling runs only when Billing returns true for this result.
		if(mBilling.onActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSetupFinished(IabResult result) {
		
		// A failed setup queries nothing further.
		if(result.isSuccess()) {
			ArrayList<String> skus = new ArrayList<String>();
	    	skus.add("jp.co.obraria.android.kidtreasure01.345");
			skus.add("jp.co.obraria.android.kidtreasure01.3");
			skus.add("jp.co.obraria.android.kidtreasure01.4");
			skus.add("jp.co.obraria.android.kidtreasure01.5");
			mBilling.queryItemDetail(skus);
		} 
	}

	@Override
	public void onQueryItemFinished(IabResult result, ArrayList<SkuDetails> itemDetailList, ArrayList<Purchase> ownedItemPurchaseList) {
		DebugLog.d("itemDetailList size=" + itemDetailList.size());
		
	}

	@Override
	public void onPurchaseItemFinished(IabResult result, Purchase purchase) {
		
	}

	@Override
	public void onConsumeItmFinished(Purchase purchase, IabResult result) {
		
	}

	@Override
	public void onConsumeMultiItemFinished(List<Purchase> purchases,
			List<IabResult> results) {
		
	}
}
