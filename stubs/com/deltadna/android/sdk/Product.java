// Stand-in for the DeltaDNA SDK's Product: virtual currencies, items and a real currency as JSON.
package com.deltadna.android.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
	private final JSONArray virtualCurrencies = new JSONArray();
	private final JSONArray items = new JSONArray();
	private JSONObject realCurrency;

	public void addVirtualCurrency(String name, String type, long amount) {
		virtualCurrencies.put(new JSONObject(Map.of("virtualCurrency", new JSONObject(Map.of(
				"virtualCurrencyName", name, "virtualCurrencyType", type, "virtualCurrencyAmount", amount)))));
	}

	public void addItem(String name, String type, int amount) {
		items.put(new JSONObject(Map.of("item", new JSONObject(Map.of(
				"itemName", name, "itemType", type, "itemAmount", amount)))));
	}

	public void setRealCurrency(String currencyType, int amount) {
		realCurrency = new JSONObject(Map.of("realCurrencyType", currencyType, "realCurrencyAmount", amount));
	}

	// The price in the currency's minor units, rounded to the nearest one.
	public static int convertCurrency(DDNA ddna, String code, float value) {
		return (int) Math.round(value * Math.pow(10, Currency.getInstance(code).getDefaultFractionDigits()));
	}

	JSONObject toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		if (virtualCurrencies.length() > 0) {
			json.put("virtualCurrencies", virtualCurrencies);
		}
		if (items.length() > 0) {
			json.put("items", items);
		}
		if (realCurrency != null) {
			json.put("realCurrency", realCurrency);
		}
		return new JSONObject(json);
	}
}
