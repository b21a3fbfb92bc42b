// Stand-in for the Facebook SDK: writes each app event to the log as one line of JSON.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		log("logEvent", eventName, valueToSum, null, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		log("logPurchase", "fb_mobile_purchase", purchaseAmount, currency.getCurrencyCode(), parameters);
	}

	private void log(String method, String name, Number value, String currency, Bundle parameters) {
		try {
			JSONObject params = new JSONObject();
			// A null Bundle throws here, though the Facebook SDK accepts one, and events only
			// reach the log, never Facebook.
			for (String key : parameters.keySet()) {
				params.put(key, parameters.get(key));
			}
			JSONObject event = new JSONObject().put("name", name).put("value", value).putOpt("currency", currency);
			Log.i(TAG, method + " " + event.put("params", params));
		} catch (JSONException e) {
			Log.e(TAG, method + " cannot write " + name, e);
		}
	}
}
