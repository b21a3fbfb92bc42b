// Stand-in for the DeltaDNA SDK's Engagement: a decision point, its params and the engage answer.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
	final String decisionPoint;
	final Params params = new Params();
	volatile JSONObject json;

	public Engagement(String decisionPoint) {
		this.decisionPoint = decisionPoint;
	}

	public void putParam(String key, Object value) {
		params.put(key, value);
	}

	public boolean isSuccessful() {
		return json != null;
	}

	public JSONObject getJson() {
		return json;
	}
}
