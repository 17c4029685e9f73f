/*
 * Implements every OnBillingEventListener callback with an empty body. A subclass can then
 * override only the events it cares about and silently ignore the rest.
 */
package jp.co.obraria.android.billing;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.billing.util.IabResult;
import jp.co.obraria.android.billing.util.Purchase;
import jp.co.obraria.android.billing.util.SkuDetails;

/**
 *  You can implement only the methods you want.
 */
public class SimpleOnBillingEventListener implements OnBillingEventListener {

	/**
	 * Left empty, so without an override a finished setup leads to no item query.
	 */
	@Override
	public void onSetupFinished(IabResult result) {
		
	}

	@Override
	public void onQueryItemFinished(IabResult result,
			ArrayList<SkuDetails> itemDetailList,
			ArrayList<Purchase> ownedItemPurchaseList) {
		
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
