// Stand-in for the DeltaDNA SDK's PushMessage: the push's data, taken from a broadcast's String extras.
package com.deltadna.android.sdk.notifications;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {
	public final Map<String, String> data = new HashMap<>();

	@SuppressWarnings("deprecation")
	PushMessage(Bundle extras) {
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String) {
					data.put(key, (String) value);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "PushMessage{data=" + data + "}";
	}
}
