// Stand-in for Google Play billing: a local store that answers unpaid unless a test sets products or a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	// Store state: set only by a test through the three static methods below.
	private static List<SkuDetails> storeProducts = new ArrayList<>();
	private static final List<Purchase> ownedPurchases = new ArrayList<>();
	private static Purchase nextPurchase;

	public static void setStoreProducts(List<SkuDetails> products) {
		storeProducts = new ArrayList<>(products);
	}

	public static void setNextPurchase(Purchase purchase) {
		nextPurchase = purchase;
	}

	public static List<Purchase> getOwnedPurchases() {
		return new ArrayList<>(ownedPurchases);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/**
	 * Connects at once and calls back on the calling thread, whereas the real client reports setup
	 * later.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * The type is ignored and every owned purchase is returned.
	 */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(ownedPurchases));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : storeProducts) {
			if (params.getSkusList().contains(details.getSku())) {
				found.add(details);
			}
		}
		responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
	}

	// The flow ends at once: cancelled, or paid with the purchase a test set (used once).
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// The activity and params are ignored: whatever product is asked for, the set purchase is
		// delivered. The real client shows the purchase screen for the named product.
		Purchase purchase = nextPurchase;
		nextPurchase = null;
		if (purchase == null) {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		} else {
			ownedPurchases.add(purchase);
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		String token = params.getPurchaseToken();
		boolean removed = ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
		int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		responseListener.onConsumeResponse(new BillingResult(code), token);
	}
}
