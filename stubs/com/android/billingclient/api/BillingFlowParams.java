// Stand-in for Google Play billing: names the product to buy; the stand-in store does not read it.
package com.android.billingclient.api;

public class BillingFlowParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The product is ignored here, unlike the real builder, which keeps it for the flow.
		 */
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
