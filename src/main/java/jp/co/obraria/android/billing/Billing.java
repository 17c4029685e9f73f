/*
 * Wraps the Play Store in-app billing service for version 3 "inapp" items. startSetup binds the
 * service, and onServiceConnected reports through onSetupFinished. mService is set only then, so
 * queryItemDetail, purchaseItem and the consume calls belong after a setup result of 0; each calls
 * the service synchronously and reports to mListener. A purchase leaves through purchaseItem and
 * comes back through onActivityResult, matched by REQUEST_CODE. Owned and newly bought purchases
 * reach the listener only after verifiedPurchase checks them against mPublicKey. Remote and parse
 * failures become code 6 rather than exceptions.
 */
package jp.co.obraria.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.billing.util.DebugLog;
import jp.co.obraria.android.billing.util.IabResult;
import jp.co.obraria.android.billing.util.Purchase;
import jp.co.obraria.android.billing.util.SkuDetails;

/**
 * Sells in-app items through the Play Store's billing service and reports each step to the listener.
 */
public class Billing {
	static final int API_VERSION = 3;
	static final String ITEM_TYPE = "inapp";
	/**
	 * purchaseItem starts the buy screen with this code, and onActivityResult uses it to tell its
	 * own result from the activity's other results.
	 */
	static final int REQUEST_CODE = 10001;
	OnBillingEventListener mListener;
	Context mContext;
	String mPublicKey;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	IInAppBillingService mService;
	ServiceConnection mConnection;

	public void setOnBillingEventListener(OnBillingEventListener listener) {
		mListener = listener;
	}

	/**
	 * base64PublicKey: the app's RSA public key, which each purchase's signature must verify with.
	 */
	public void startSetup(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// Only 0 counts as success; any other code the service returns is passed to
					// the listener unchanged as the setup result.
					result = new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE), "isBillingSupported");
				} catch (RemoteException e) {
					// A remote failure still yields exactly one setup callback, carrying code 6
					// and the exception text.
					result = new IabResult(6, e.toString());
				}
				DebugLog.d("setup: " + result.getResponse());
				mListener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the Play Store app; Android 5.0 and later reject
		// implicit intents for bindService.
		intent.setPackage("com.android.vending");
		// When the bind fails, no connection callback will ever come, so setup reports code 3
		// here. mConnection stays set, so onDestroy still reaches it.
		if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			DebugLog.w("billing service not found");
			mListener.onSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public void queryItemDetail(ArrayList<String> skus) {
		ArrayList<SkuDetails> itemDetailList = new ArrayList<SkuDetails>();
		ArrayList<Purchase> ownedItemPurchaseList = new ArrayList<Purchase>();
		IabResult result;
		try {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE, query);
			result = new IabResult(answer.getInt("RESPONSE_CODE"), "getSkuDetails");
			if (result.isSuccess()) {
				for (String json : answer.getStringArrayList("DETAILS_LIST")) {
					itemDetailList.add(new SkuDetails(json));
				}
				// Owned purchases are fetched only when the details call succeeded. A null
				// continuation token asks for the first page.
				answer = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, null);
				result = new IabResult(answer.getInt("RESPONSE_CODE"), "getPurchases");
			}
			if (result.isSuccess()) {
				ArrayList<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Signature i belongs to data i. A purchase that fails verification is dropped
				// without a report, so the owned list can be shorter than the service's list.
				for (int i = 0; i < data.size(); i++) {
					Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
					if (purchase != null) {
						ownedItemPurchaseList.add(purchase);
					}
				}
			}
		} catch (RemoteException | JSONException e) {
			result = new IabResult(6, e.toString());
		}
		// Details from an earlier successful call are discarded when a later step fails. For
		// example, getPurchases answering non-zero gives the listener two empty lists.
		if (!result.isSuccess()) {
			itemDetailList.clear();
		}
		DebugLog.d("query: " + result.getResponse());
		mListener.onQueryItemFinished(result, itemDetailList, ownedItemPurchaseList);
	}

	public void purchaseItem(Activity activity, String sku) {
		try {
			Bundle answer = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, "");
			int response = answer.getInt("RESPONSE_CODE");
			// A non-zero code, such as 4 for an unknown SKU in the tests, ends the flow with no
			// screen shown.
			if (response != 0) {
				mListener.onPurchaseItemFinished(new IabResult(response, "getBuyIntent"), null);
				return;
			}
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			// Nothing reaches the listener until onActivityResult receives REQUEST_CODE.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException | SendIntentException e) {
			mListener.onPurchaseItemFinished(new IabResult(6, e.toString()), null);
		}
	}

	/**
	 * Returns true for a result that is not Billing's own, for the activity to handle.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return true;
		}
		// A result code other than OK gives 1, and OK with no data gives 6. Otherwise the
		// RESPONSE_CODE extra is used, which is 0 when absent. For example, RESULT_CANCELED with
		// null data gives 1.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			// A paid result whose signature does not verify becomes 6, and the listener then
			// receives a null purchase.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) {
				response = 6;
			}
		}
		DebugLog.d("purchase: " + response);
		mListener.onPurchaseItemFinished(new IabResult(response, "purchase"), purchase);
		return false;
	}

	public void consumeItem(Purchase purchase) {
		mListener.onConsumeItmFinished(purchase, consume(purchase));
	}

	public void consumeMultiItem(List<Purchase> purchases) {
		List<IabResult> results = new ArrayList<IabResult>();
		// Purchases are consumed one by one in list order, so results.get(i) belongs to
		// purchases.get(i), and a failure does not stop later ones.
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		mListener.onConsumeMultiItemFinished(purchases, results);
	}

	public void onDestroy() {
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			// Clearing the connection makes a second onDestroy call do nothing.
			mConnection = null;
		}
	}

	IabResult consume(Purchase purchase) {
		try {
			// The token is an empty string when the purchase JSON had no purchaseToken.
			return new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "consumePurchase");
		} catch (RemoteException e) {
			return new IabResult(6, e.toString());
		}
	}

	/**
	 * The purchase when its signature verifies with the public key; null otherwise.
	 */
	Purchase verifiedPurchase(String json, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on every call. A malformed key or signature, or a null
			// argument, lands in the catch and gives null, just like a failed check.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes());
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// A verified signature over text that is not a JSON object still gives null,
				// through the JSONException catch.
				return new Purchase(json, signature);
			}
		} catch (Exception e) {
			DebugLog.e("verify: " + e);
		}
		return null;
	}
}
