/*
 * Callback contract Billing uses to report each finished step: setup, item query, purchase, single
 * consume and multi consume, each with its IabResult.
 */
package jp.co.obraria.android.billing;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.billing.util.IabResult;
import jp.co.obraria.android.billing.util.Purchase;
import jp.co.obraria.android.billing.util.SkuDetails;

public interface OnBillingEventListener {
	public void onSetupFinished(IabResult result);
	public void onQueryItemFinished(IabResult result, ArrayList<SkuDetails> itemDetailList, ArrayList<Purchase> ownedItemPurchaseList);
	public void onPurchaseItemFinished(IabResult result, Purchase purchase);
	/**
	 * Argument order is purchase then result, the reverse of onPurchaseItemFinished.
	 */
	public void onConsumeItmFinished(Purchase purchase, IabResult result);
	public void onConsumeMultiItemFinished(List<Purchase> purchases,
			List<IabResult> results);
}
