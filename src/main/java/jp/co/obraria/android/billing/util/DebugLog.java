/*
 * Static logging wrapper that sends each message to android.util.Log with tag DEBUG and a
 * LibBilling prefix, but only while isDebug is true.
 */
package jp.co.obraria.android.billing.util;

import android.util.Log;

public class DebugLog {
	/**
	 * Fixed at false, so every method here logs nothing.
	 */
	public static final boolean isDebug = false;
	static final String TAG = "LibBilling";
	public static void i(String msg) {
		if (isDebug)
			Log.i("DEBUG", TAG + ": " + msg);
	}
	
	public static void d(String msg) {
		if (isDebug) {
			Log.d("DEBUG", TAG + ": " + msg);
		}
	}
	
	public static void e(String msg) {
		if (isDebug) {
			Log.e("DEBUG", TAG + ": " + msg);
		}
	}
	
	public static void w(String msg) {
		if (isDebug) {
			Log.w("DEBUG", TAG + ": " + msg);
		}
	}
	
}
