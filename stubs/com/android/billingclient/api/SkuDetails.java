// Stand-in for Google Play billing: a store product read from its JSON description.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String json) throws JSONException {
		this.originalJson = json;
		this.json = new JSONObject(json);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
