/*
 * Robolectric tests that run Billing and BillingBaseActivity against StandInBillingService, bound
 * to the Play Store's bind intent. setUp registers two sold items and the binding. hold signs
 * purchase JSON with an RSA key and places it in mStore.mOwned. keyedShop rebuilds the activity's
 * Billing with sKey's public key, since purchases held under the base activity's own setup never
 * verify (see the first test). Shop records what each listener callback receives, so the tests can
 * assert on it after the main looper idles.
 */
package jp.co.obraria.android.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.billing.util.IabResult;
import jp.co.obraria.android.billing.util.Purchase;
import jp.co.obraria.android.billing.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String SOLD = "jp.co.obraria.android.kidtreasure01.3";
	/**
	 * Made once in setUp and shared by all tests; sOtherKey signs purchases that must fail
	 * verification against sKey.
	 */
	static KeyPair sKey, sOtherKey;
	Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * A new instance per test, so the items and purchases of one test never leak into another.
	 */
	StandInBillingService mStore = new StandInBillingService(mApp);

	/** An app's activity: BillingBaseActivity as it stands, recording what it is told. */
	public static class Shop extends BillingBaseActivity {
		IabResult mResult;
		ArrayList<SkuDetails> mItems;
		ArrayList<Purchase> mOwned;
		Purchase mPurchase;
		List<IabResult> mResults;

		@Override
		public void onSetupFinished(IabResult result) {
			// mResult is recorded before super, so a later query result replaces it. The first two
			// tests show that the base activity queries items only after a successful setup.
			mResult = result;
			super.onSetupFinished(result);
		}

		@Override
		public void onQueryItemFinished(IabResult result, ArrayList<SkuDetails> itemDetailList, ArrayList<Purchase> ownedItemPurchaseList) {
			super.onQueryItemFinished(result, itemDetailList, ownedItemPurchaseList);
			mResult = result;
			mItems = itemDetailList;
			mOwned = ownedItemPurchaseList;
		}

		@Override
		public void onPurchaseItemFinished(IabResult result, Purchase purchase) {
			mResult = result;
			mPurchase = purchase;
		}

		@Override
		public void onConsumeItmFinished(Purchase purchase, IabResult result) {
			mResult = result;
		}

		@Override
		public void onConsumeMultiItemFinished(List<Purchase> purchases, List<IabResult> results) {
			mResults = results;
		}
	}

	@Before
	public void setUp() throws Exception {
		if (sKey == null) {
			sKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			sOtherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		for (String sku : new String[] {SOLD, "jp.co.obraria.android.kidtreasure01.5"}) {
			// Each item gets title "T" plus its SKU and price "100". LinkedHashMap keeps insertion
			// order, so SOLD comes first in every details answer.
			mStore.mItems.put(sku, "{\"productId\":\"" + sku + "\",\"title\":\"T" + sku + "\",\"price\":\"100\"}");
		}
		// Robolectric answers a bind with exactly this action and package by handing over mStore's
		// binder, which is how startSetup reaches it.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), mStore);
	}

	/** Only a test pays: the stand-in holds a paid purchase signed with key. */
	String[] hold(String token, KeyPair key) throws Exception {
		// The stored JSON must be the very text that was signed, because verification covers
		// json.getBytes().
		String json = "{\"productId\":\"" + SOLD + "\",\"purchaseToken\":\"" + token + "\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(json.getBytes());
		String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
		// Keyed by token, so holding the same token again replaces the entry, with both JSON and
		// signature.
		mStore.mOwned.put(token, purchase);
		return purchase;
	}

	/** The activity, its Billing set up again with the test's key in place of "". */
	Shop keyedShop() {
		Shop shop = Robolectric.setupActivity(Shop.class);
		shop.mBilling = new Billing();
		shop.mBilling.setOnBillingEventListener(shop);
		shop.mBilling.startSetup(shop, Base64.encodeToString(sKey.getPublic().getEncoded(), Base64.NO_WRAP));
		// Idling runs the queued onServiceConnected and the setup-then-query chain before
		// returning.
		shadowOf(shop.getMainLooper()).idle();
		return shop;
	}

	@Test
	public void baseActivityGetsItsSoldItemsAndNoUnverifiedPurchase() throws Exception {
		hold("t1", sKey);
		Shop shop = Robolectric.setupActivity(Shop.class);
		// Here mResult holds the query's result, not setup's.
		assertTrue(shop.mResult.isSuccess());
		assertEquals(2, shop.mItems.size());
		SkuDetails item = shop.mItems.get(0);
		assertEquals(SOLD + " T" + SOLD + " 100", item.getSku() + " " + item.getTitle() + " " + item.getPrice());
		// t1 is signed with sKey, which the base activity's own setup does not verify, so nothing
		// is owned.
		assertTrue(shop.mOwned.isEmpty());
	}

	@Test
	public void withoutPlayStoreSetupFailsAndNoQueryIsMade() {
		// An unbindable action makes bindService return false, so Billing reports 3 without any
		// connection callback.
		shadowOf(mApp).declareActionUnbindable(BIND);
		Shop shop = Robolectric.setupActivity(Shop.class);
		assertEquals(3, shop.mResult.getResponse());
		// mItems staying null proves that no query followed the failed setup.
		assertNull(shop.mItems);
	}

	@Test
	public void ownedListHoldsOnlyPurchasesThatVerifyWithTheKey() throws Exception {
		hold("t1", sKey);
		hold("t2", sOtherKey);
		Shop shop = keyedShop();
		// t2, signed with sOtherKey, is dropped during verification.
		assertEquals(1, shop.mOwned.size());
		assertEquals("t1", shop.mOwned.get(0).getToken());
	}

	@Test
	public void destroyingTheActivityUnbindsTheService() {
		Robolectric.buildActivity(Shop.class).setup().destroy();
		assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void purchaseReportsOnlyAPaidResultThatVerifiesWithTheKey() throws Exception {
		Shop shop = keyedShop();
		// An unknown SKU gives 4 from getBuyIntent, and no intent sender is started.
		shop.mBilling.purchaseItem(shop, "not.sold");
		assertEquals(4, shop.mResult.getResponse());
		assertNull(shadowOf(shop).getLastIntentSenderRequest());
		shop.mBilling.purchaseItem(shop, SOLD);
		assertEquals(Billing.REQUEST_CODE, shadowOf(shop).getLastIntentSenderRequest().requestCode);
		// Any result code other than OK gives 1, whatever the data.
		shadowOf(shop).callOnActivityResult(Billing.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(1, shop.mResult.getResponse());
		String[] paid = hold("t1", sKey);
		// No RESPONSE_CODE extra is set, so onActivityResult takes it as 0.
		Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]);
		assertFalse(shop.mBilling.onActivityResult(Billing.REQUEST_CODE, Activity.RESULT_OK, answer));
		assertTrue(shop.mResult.isSuccess());
		assertEquals(SOLD, shop.mPurchase.getSku());
		shop.mResult = null;
		// A foreign request code returns true and leaves the listener untouched.
		assertTrue(shop.mBilling.onActivityResult(Billing.REQUEST_CODE + 1, Activity.RESULT_OK, answer));
		assertNull(shop.mResult);
		// Re-holding t1 with sOtherKey gives the same JSON under a wrong signature, so the result
		// is 6 with a null purchase.
		shop.mBilling.onActivityResult(Billing.REQUEST_CODE, Activity.RESULT_OK, answer.putExtra("INAPP_DATA_SIGNATURE", hold("t1", sOtherKey)[1]));
		assertFalse(shop.mResult.isSuccess());
		assertNull(shop.mPurchase);
	}

	@Test
	public void consumedPurchaseLeavesTheOwnedListThenIsNotOwned() throws Exception {
		hold("t1", sKey);
		Shop shop = keyedShop();
		Purchase purchase = shop.mOwned.get(0);
		shop.mBilling.consumeItem(purchase);
		assertTrue(shop.mResult.isSuccess());
		// An empty SKU list still runs getPurchases, because the details call succeeds with no
		// entries.
		shop.mBilling.queryItemDetail(new ArrayList<String>());
		assertTrue(shop.mOwned.isEmpty());
		shop.mBilling.consumeItem(purchase);
		// The consumed token is no longer held, so the second consume gets 8.
		assertEquals(8, shop.mResult.getResponse());
	}

	@Test
	public void consumeMultiReportsOneResultPerPurchaseInOrder() throws Exception {
		hold("t1", sKey);
		hold("t2", sKey);
		Shop shop = keyedShop();
		List<Purchase> purchases = new ArrayList<Purchase>(shop.mOwned);
		// Built directly, so it is never verified; token t3 was never held, so its consume gets 8.
		purchases.add(new Purchase("{\"purchaseToken\":\"t3\"}", ""));
		shop.mBilling.consumeMultiItem(purchases);
		assertEquals(3, shop.mResults.size());
		assertTrue(shop.mResults.get(0).isSuccess() && shop.mResults.get(1).isSuccess());
		assertEquals(8, shop.mResults.get(2).getResponse());
	}
}
