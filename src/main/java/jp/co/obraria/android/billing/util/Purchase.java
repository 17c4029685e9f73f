/*
 * Parses the purchase data JSON once, at construction, keeping its SKU and the token that
 * consumePurchase needs, together with the untouched JSON and signature. A missing productId or
 * purchaseToken reads as an empty string; text that is not a JSON object throws JSONException.
 */
package jp.co.obraria.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the billing service's purchase data JSON and its signature.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
