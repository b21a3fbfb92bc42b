// Stand-in for Google Play billing: the response code of a billing call.
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	public BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
