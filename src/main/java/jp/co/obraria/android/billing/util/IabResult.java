/*
 * Pairs a response code with text. Only code 0 counts as success, and Billing reports its own
 * local failures as 6.
 */
package jp.co.obraria.android.billing.util;

/**
 * The billing service's response code (0 is success) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
