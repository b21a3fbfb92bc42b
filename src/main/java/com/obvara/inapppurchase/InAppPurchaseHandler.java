/*
 * Connects Google Play Billing to a native game layer. Native JSON requests reach the
 * triple-underscore methods, which post work to the UI thread. Results go back as named messages
 * through SendMessageWithParametersInGLThread. Every billing call passes through
 * executeServiceRequest, which runs it at once when connected, or queues it and starts a
 * connection whose successful setup drains the queue. ___initIAP___ fetches and caches SKU details
 * and then checks owned purchases, while ___purchaseProduct___ reads that cache. Purchases from
 * either path are signature-checked, reported once per order id and then consumed.
 */
package com.obvara.inapppurchase;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.analytics.ModuleAnalytics;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseHandler implements PurchasesUpdatedListener {
	/**
	 * Singleton created by initialize; runnables use it, and it is the billing client's purchase
	 * listener.
	 */
	static InAppPurchaseHandler mHandler = null;
	private static final String TAG = InAppPurchaseHandler.class.getSimpleName();
	private Activity mActivity = null;
	private final List<String> mSkuList = new ArrayList<>();
	/**
	 * SKU of the most recent purchase request. Cancel and failure callbacks report it because the
	 * billing listener does not pass one.
	 */
	private String mActiveSku = "";
	/**
	 * Consume requests already submitted, created lazily by consumeAsync and used to skip a repeat
	 * request for equal params.
	 */
	private Set<ConsumeParams> mProductToBeConsumed;
	private BillingClient mBillingClient = null;
	/**
	 * Last non-empty SKU details result; null until a details query returns at least one entry.
	 */
	private List<SkuDetails> mSkuDetailsList;
	/**
	 * Set true only by a successful setup callback; set false on disconnect or in destroy.
	 */
	private boolean mIsServiceConnected = false;
	/**
	 * Configuration storage key under which the Base64 public key used for signature checks is
	 * looked up.
	 */
	public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";
	private String mBase64EncodedPublicKey;
	/**
	 * Requests waiting for the billing connection, run in insertion order once setup succeeds.
	 */
	private List<Runnable> mRunablesList;

	public InAppPurchaseHandler() {
	}

	public static void initialize() {
		// Only the first call creates and initialises the handler; later calls do nothing.
		if (mHandler == null) {
			mHandler = new InAppPurchaseHandler();
			mHandler.init();
		}
	}

	public static void start() {

	}

	public static void resume() {

	}

	public static void pause() {

	}

	/**
	 * Needs ModuleCommon._context to be set. The billing client is built later on the UI thread,
	 * so mBillingClient stays null until that runnable runs, and also if building throws.
	 */
	public void init(){
		mActivity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-iap-module");
		mRunablesList = new ArrayList<>();
		mBase64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey(Base64EncodedPublicKey);
		mActivity.runOnUiThread(new Runnable() {
			public void run(){
				try{
					// The listener is the singleton, so purchase results from launched flows
					// arrive in its onPurchasesUpdated.
					mBillingClient = BillingClient.newBuilder(mActivity)
							.enablePendingPurchases().setListener(mHandler).build();
					ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "created" );
				} catch( Exception e ) {
					Log.e(TAG, "Exception: ", e );
					ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "exception" );
				}
			}

		});
	}

	public void ___queryPendingPurchases___(JSONObject v) throws JSONException {
		Log.d(TAG, "queryPendingPurchases" );
		mActivity.runOnUiThread(new Runnable() {
			public void run(){		
				queryPurchases();
			}
		});
	}

	private void queryPurchases() {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				// This overload answers synchronously with a result object instead of a listener.
				Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					Log.w(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
				}
				// Error results are still passed on so onQueryPurchasesFinished can send the
				// failure message.
				onQueryPurchasesFinished(result);
			}
		});
	}

	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
					+ ") was bad - quitting");
			sendQueryPurchaseFailCallback("QueryPurchase fail response code:"+ result.getResponseCode());
			return;
		}

		Log.d(TAG, "Query purchases was successful.");

		// Each owned purchase is verified, reported and consumed. An empty list is also reported
		// as onQueryPurchaseFailed, so native code gets that message after a successful but empty
		// query.
		if (result.getPurchasesList().size() > 0) {
			for (Purchase purchase : result.getPurchasesList()) {
				Log.d(TAG, "Pending Purchase:" + purchase.getSku());
				handlePurchase(purchase);
			}
		}else {
			sendQueryPurchaseFailCallback("No pending purchase");
		}
	}

	public  void sendQueryPurchaseFailCallback(final String message) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", message);

		JSONObject jsonParams = new JSONObject(params);
		SendMessageWithParametersInGLThread("onQueryPurchaseFailed", jsonParams);
	}
	public  void startServiceConnection() {
		// A non-OK setup leaves the flag false and the queue untouched, so queued requests wait
		// for a later successful connection. A disconnect only clears the flag, and the next
		// request triggers a reconnect.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "mIsServiceConnected");
					ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection", "connected" );
					mIsServiceConnected = true;
					// Queued runnables run here on the setup callback, then the list is cleared so
					// none runs twice.
					for (Runnable runnable : mRunablesList) {
						runnable.run();
					}
					mRunablesList.clear();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				Log.d(TAG, "mIsServiceDisConnected");
				ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient::connection", "disconnected" );
				mIsServiceConnected = false;
			}
		});
	}
	private void executeServiceRequest(Runnable runnable) {
		// Every call made while disconnected both queues the request and starts another connection
		// attempt.
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// Queue the request until the billing service is connected again.
			mRunablesList.add(runnable);
			startServiceConnection();
		}
	}



	public void productRequestResponseFailed ( final String message ) {
		postCrashlyticsCustomLog("productRequestResponseFailed called");
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);

		JSONObject jsonParams = new JSONObject(map);
		SendMessageWithParametersInGLThread("onProductRequestFailure", jsonParams);
	}

	public void postCrashlyticsCustomLog(final String crashlyticsCustomLog){
		ModuleAnalytics.postCrashlyticsCustomLog(crashlyticsCustomLog);
	}

	public void ___initIAP___ (JSONObject v) throws JSONException {
		// The SKU list is replaced, not merged. A missing "products" key throws JSONException
		// before any query is posted.
		mSkuList.clear();
		JSONArray arr = v.getJSONArray("products");
		for (int i = 0; i < arr.length(); i++) {
			String sku = arr.getString(i);
			mSkuList.add(sku);
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Any exception from starting the query is swallowed, so native code gets no
					// message in that case.
					querySkuDetailsAsync(mSkuList);

				} catch (Exception e) {
					
				}
			}

		});
	}

	public void querySkuDetailsAsync(final List<String> skuList) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
				builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
				mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
						// A non-OK code is only logged, and a null or empty list sends nothing, so
						// native code hears back only when details exist.
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: "
									+ billingResult.getResponseCode());
						} else if (skuDetailsList != null && skuDetailsList.size() > 0) {

							JSONArray jProductsList = new JSONArray();
							// The purchase flow searches this cache, so it is replaced only by a
							// non-empty result.
							mSkuDetailsList = skuDetailsList;
							for (SkuDetails details : skuDetailsList) {
								Log.i(TAG, "Adding sku: " + details);

								if ( details != null ) {
									String title        = details.getTitle();
									String description  = details.getDescription();
									String productIdentifier    = details.getSku();
									String price        = details.getPrice();
									String currencyCode = details.getPriceCurrencyCode();
									// Micros are divided by one million, for example 1990000 gives
									// 1.99.
									float priceF = ((float)details.getPriceAmountMicros()/(float)1000000) ;
									Map<String, String> map  = new HashMap<String, String>();
									map.put("title", title );
									map.put("description", description );
									map.put("productIdentifier", productIdentifier );
									map.put("price", priceF + "" );
									map.put("currencyCode", currencyCode );
									// currencySymbol is always empty; priceStr carries the
									// store-formatted price text.
									map.put("currencySymbol", "" );
									map.put("priceStr", price );
									jProductsList.put(new JSONObject(map));
								}
							}
							if (jProductsList.length() > 0) {
								Map<String, Object> map  = new HashMap<String, Object>();
								map.put("products", jProductsList );
								JSONObject obj = new JSONObject(map);
								SendMessageWithParametersInGLThread("onProductRequestSuccess", obj);
								// After the product list is sent, owned purchases are checked so
								// unconsumed ones get delivered and consumed.
								queryPurchases();
							} else {
								// Reached only when every returned details entry was null.
								productRequestResponseFailed("No Products Found");
							}
						}
					}
				});
			}
		});
	}


	public void ___purchaseProduct___(JSONObject v) throws JSONException {
		String sku = v.getString("productID");
		// Set before posting so later callbacks and the lookup below use this SKU.
		mHandler.mActiveSku = sku;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Runnable purchaseFlowRequest = new Runnable() {
						@Override
						public void run() {
							SkuDetails skuDetails = null;
							// Exact match of the cached SKU against the active SKU; the first
							// match wins.
							for ( SkuDetails details : mSkuDetailsList ) {
								if ( details.getSku().equals(mHandler.mActiveSku) ) {
									skuDetails = details;
									break;
								}
							}
							if (skuDetails == null) {
								// When executeServiceRequest runs this runnable at once, the
								// surrounding catch turns this into an onFailure "error" message.
								throw new NullPointerException("SKU Details Missing");
							}
							BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetails)
									.build();
							BillingResult result = mBillingClient.launchBillingFlow(mActivity, purchaseParams);

							// ITEM_ALREADY_OWNED re-queries purchases so the owned item is handled
							// and consumed. Any other non-OK code reports failure. OK waits for
							// onPurchasesUpdated.
							if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
								queryPurchases();
							} else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
								sendFailCallback( InAppPurchaseHandler.mHandler.mActiveSku, "error");
							}
						}
					};
					executeServiceRequest(purchaseFlowRequest);
				} catch (Exception e) {
					sendFailCallback( InAppPurchaseHandler.mHandler.mActiveSku, "error");
					LogWrapper.e(TAG, e.getLocalizedMessage());
				}
			}
		});

	}



	public void SendMessageWithParametersInGLThread (final String functionName, final JSONObject params){
		CommonModuleUtils.SendMessageWithParametersInGLThread(functionName, params);
	}

	public static void destroy() {
		if (mHandler != null) {
			// Acts only when the client reports ready. mHandler stays set afterwards, so
			// initialize will not build a new handler.
			if (mHandler.mBillingClient != null&& mHandler.mBillingClient.isReady()) {
				mHandler.mBillingClient.endConnection();
				mHandler.mBillingClient=null;
				mHandler.mIsServiceConnected = false;
				ModuleAnalytics.setCrashlyticsCustomKey("InAppPurchaseHandler::mBillingClient", "destroyed" );
			}
		}
	}

	public  void sendFailCallback(final String purchasedId, final String message) {
		postCrashlyticsCustomLog("sendFailCallback called");
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", message);
		params.put("purchasedID", purchasedId);

		JSONObject jsonParams = new JSONObject(params);
		SendMessageWithParametersInGLThread("onFailure", jsonParams);
	}

	public  void sendCancelCallback(final String purchasedId, final String message) {
		postCrashlyticsCustomLog("sendCancelCallback called");
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", message);
		params.put("purchasedID", purchasedId);

		JSONObject jsonParams = new JSONObject(params);
		SendMessageWithParametersInGLThread("onCanceled", jsonParams);
	}


	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// OK handles each returned purchase. USER_CANCELED sends onCanceled and ITEM_ALREADY_OWNED
		// re-queries purchases. All other codes send onFailure, and both messages use the last
		// active SKU.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			sendCancelCallback(mActiveSku, "skip");
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			queryPurchases();
		} else {
			// Handle any other error codes.
			Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
			sendFailCallback(mActiveSku, "error");
		}
	}

	private void handlePurchase(Purchase purchase) {
		// A purchase whose signature does not verify is reported as a failure and is not consumed.
		if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
			Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
			sendFailCallback(mActiveSku, "error");
			return;
		}
		reportAndConsumePurchase(purchase);
	}

	private void reportAndConsumePurchase(Purchase purchase) {
		String orderId = purchase.getOrderId();
		// The order id is the key of a persisted flag, so each order reaches native code as
		// onSuccess at most once, even across purchase updates and re-queries.
		boolean alreadyDone = Cocos2dxHelper.getBoolForKey(orderId, false);
		if (!alreadyDone) {
			String purchasedId = purchase.getSku();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("purchasedID", purchasedId);

			JSONObject jsonParams = new JSONObject(params);
			String signature = purchase.getSignature();
			String strdata = purchase.getOriginalJson();
			// The receipt is the original purchase JSON in Base64; dataReceipt carries the same
			// JSON as plain text.
			String encodedData = new String(Base64.encode(strdata.getBytes(), Base64.DEFAULT));
			try {
				Map<String, Object> receiptInfo = new HashMap<String, Object>();
				receiptInfo.put("store", "google_play");
				receiptInfo.put("receipt", encodedData);
				receiptInfo.put("dataReceipt", strdata);
				receiptInfo.put("signature", signature);
				jsonParams.put("receiptInfo", new JSONObject(receiptInfo));
			} catch (JSONException e) {
				LogWrapper.d(TAG, "onIabPurchaseFinished: signature exception");
			}
			SendMessageWithParametersInGLThread("onSuccess", jsonParams);
			// The flag is written and flushed after the success message is sent.
			Cocos2dxHelper.setBoolForKey(orderId, true);
			Cocos2dxHelper.flush();
		}else{
			// A purchase already reported sends an "already done" failure for the active SKU, yet
			// still falls through to consumption below.
			sendFailCallback(mActiveSku, "already done");

		}

		// Both branches consume, so an already-reported purchase is consumed too.
		consumeAsync(ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build());
	}

	private boolean verifyValidSignature(String signedData, String signature) {
		try {
			// Verification uses the configured public key, and any exception is treated as an
			// invalid signature.
			return Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
		} catch (Exception e) {
			Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
			return false;
		}
	}

	public void consumeAsync(final ConsumeParams consumeParams) {
		// A first request creates the set; later requests that compare equal to one already in it
		// return early.
		if (mProductToBeConsumed == null) {
			mProductToBeConsumed = new HashSet<>();
		} else {
			if (mProductToBeConsumed.contains(consumeParams)) {
				// There is an ongoing consumption request for this purchase.
				Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
				return;
			}
		}
		mProductToBeConsumed.add(consumeParams);
		// Generating Consume Response listener
		final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			}
		};

		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				mBillingClient.consumeAsync(consumeParams, onConsumeListener);
			}
		});
	}

}
