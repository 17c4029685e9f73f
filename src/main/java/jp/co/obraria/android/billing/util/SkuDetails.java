/*
 * Parses one DETAILS_LIST entry, at construction, into SKU, title, price and description strings.
 * Each missing key reads as an empty string through optString, and text that is not a JSON object
 * throws JSONException, which queryItemDetail reports as code 6.
 */
package jp.co.obraria.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details, from the JSON that the billing service answers.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
