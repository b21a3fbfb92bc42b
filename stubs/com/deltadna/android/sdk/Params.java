// Stand-in for the DeltaDNA SDK's Params: ordered key/values, turned into JSON when recorded.
package com.deltadna.android.sdk;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Params {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public Params put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	// Nested Params and Products become JSON objects; null values are left out.
	JSONObject toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		values.forEach((key, value) -> {
			if (value instanceof Params) {
				value = ((Params) value).toJson();
			} else if (value instanceof Product) {
				value = ((Product) value).toJson();
			}
			if (value != null) {
				json.put(key, value);
			}
		});
		return new JSONObject(json);
	}
}
