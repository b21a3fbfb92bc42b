/*
 * Routes analytics, attribution and crash-reporting calls to AppsFlyer, Firebase Analytics,
 * Firebase Crashlytics, DeltaDNA and DralatecTraceback. A lazily created singleton is registered
 * with AndroidNDKHelper as a receiver, and its instance methods take JSON parameters, unpack them
 * and forward them to the SDKs; the static wrappers reach the same methods through getInstance().
 * Static setup methods start each SDK with the same user id from
 * CommonModuleUtils.getUniqueIdentifier(). The shared flag isDDNAEnabled is set only by
 * initializeDeltaDNA, so DeltaDNA posting and stop() do nothing until that call has succeeded with
 * complete configuration.
 */
package com.obvara.analytics;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.EventAction;
import com.deltadna.android.sdk.EventActionEvaluateCompleteHandler;
import com.deltadna.android.sdk.EventActionHandler;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.Product;
import com.deltadna.android.sdk.Transaction;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.EngageManagerAndroid;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleAnalytics
{
	/**
	 * Shared instance, created by initialize(); every static wrapper below reaches the instance
	 * methods through getInstance().
	 */
	public static ModuleAnalytics m_instance = null;
	
	/**
	 * These constants are configuration key names passed to
	 * ModuleConfigurationStorage.getValueForKey, not the configured values themselves.
	 */
	public static final String FLURRY_ID =	"FLURRY_ID";
	public static final String APPFLYER_KEY =	"APPFLYER_KEY";
	public static final String DRALATEC_APP_KEY =	"DRALATEC_APP_KEY";
	public static final String GCM_SENDER_ID =	"GCM_SENDER_ID";
	
	public static final String DELTADNA_COLLECT_URL = "DELTADNA_COLLECT_URL";
	public static final String DELTADNA_ENGAGE_URL = "DELTADNA_ENGAGE_URL";
	public static final String DELTADNA_ENVIRONMENT_KEY = "DELTADNA_ENVIRONMENT_KEY";
	public static final String Base64EncodedPublicKey = "Base64EncodedPublicKey";

	private static final String TAG = ModuleAnalytics.class.getSimpleName();

	/**
	 * Set only in initializeDeltaDNA after the SDK starts; posting methods and stop() return early
	 * while it is false, so DeltaDNA calls made before that setup, or with missing configuration,
	 * are silently dropped.
	 */
	private static boolean isDDNAEnabled = false;

	/**
	 * A first call also registers the new instance as the analytics NDK receiver, because it goes
	 * through initialize().
	 */
	public static ModuleAnalytics getInstance()
	{
		if (m_instance == null)
			initialize();	
		return m_instance;
	}
	
	/**
	 * Start module
	 */
	public static void initialize()
	{
		if (m_instance == null)
			m_instance = new ModuleAnalytics();
		// Registration runs on every initialize() call, including calls where the instance already
		// exists.
		AndroidNDKHelper.AddNDKReceiver(m_instance, "ndk-receiver-analytics-module");
	}

	/**
	 * Starts DralatecTraceback and then AppsFlyer; DeltaDNA is not started here and needs its own
	 * initializeDeltaDNA call.
	 */
	public static void initializeAnalytics() {
		initializeDralatecSDK();
		initializeAppsFlyer();
	}

	public static void initializeDralatecSDK() {
		// dralatec
		String dralatec_app_key = ModuleConfigurationStorage.getValueForKey(DRALATEC_APP_KEY);
		DralatecConfig.Builder builder = new DralatecConfig.Builder();
		// Test mode is off and the advertising id is collected.
		builder.setTestMode(false);
		builder.setCollectAdvertisingId(true);
		// The same unique identifier is used as the user id for Dralatec, DeltaDNA and AppsFlyer.
		builder.setUserId(CommonModuleUtils.getUniqueIdentifier());
		DralatecTraceback.getInstance().initialize(ModuleCommon._context, dralatec_app_key, builder.build());
		
		List<String> tags = new ArrayList<String>();
		tags.add("Android");
		// Every session is tagged "Android".
		DralatecTraceback.getInstance().addTags(tags);
	}
	
	public static void initializeDeltaDNA() {
		// delta DNA
		String deltaDNA_environmentKey = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENVIRONMENT_KEY);
		String deltaDNA_collectURL = ModuleConfigurationStorage.getValueForKey(DELTADNA_COLLECT_URL);
		String deltaDNA_engageURL = ModuleConfigurationStorage.getValueForKey(DELTADNA_ENGAGE_URL);
		// DeltaDNA starts only when all three values are non-empty and none is a lone "-"; for
		// example, a collect URL of "-" skips setup and leaves isDDNAEnabled false.
		if(!deltaDNA_environmentKey.isEmpty() && !deltaDNA_collectURL.isEmpty() && !deltaDNA_engageURL.isEmpty()
		&& !deltaDNA_environmentKey.equals("-") && !deltaDNA_collectURL.equals("-") && !deltaDNA_engageURL.equals("-")) {
			DDNA.initialise(new DDNA.Configuration(
					ModuleCommon._context.getApplication(),
					deltaDNA_environmentKey,
					deltaDNA_collectURL,
					deltaDNA_engageURL)
					.userId(CommonModuleUtils.getUniqueIdentifier())
					.clientVersion("1.0"));

			// The flag and EngageManagerAndroid are updated only after startSdk returns, so a
			// failure during setup leaves DeltaDNA disabled.
			DDNA.instance().startSdk();
			isDDNAEnabled = true;
			EngageManagerAndroid.setDDNAEnabled();
		}
		LogWrapper.d("DDNA", "is DDNA enabled = " + isDDNAEnabled);
	}

	public static void initializeAppsFlyer()	{
		String key = ModuleConfigurationStorage.getValueForKey(APPFLYER_KEY);
		// Conversion and attribution callbacks only log their data; nothing from them is stored or
		// sent back to native code.
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String attrName : conversionData.keySet())
					LogWrapper.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
			}
			@Override
			public void onConversionDataFail(String errorMessage) {
				LogWrapper.d(TAG, "error getting conversion data: " + errorMessage);
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				for (String attrName : attributionData.keySet())
					LogWrapper.d(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
			}
			@Override
			public void onAttributionFailure(String errorMessage) {
				LogWrapper.d(TAG,"error onAttributionFailure : " + errorMessage);
			}
		};
		AppsFlyerLib.getInstance().init(key, conversionListener, ModuleCommon._context.getApplication());
		AppsFlyerLib.getInstance().setDebugLog(false);
		AppsFlyerLib.getInstance().setCustomerUserId(CommonModuleUtils.getUniqueIdentifier());
		AppsFlyerLib.getInstance().startTracking(ModuleCommon._context.getApplication());
		AppsFlyerLib.getInstance().setAndroidIdData(Settings.System.getString(ModuleCommon._context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	/**
	 * Expects "receipt_info" as a JSON string rather than a nested object, containing "signature"
	 * and "dataReceipt", plus top-level "amount" and "currency" strings. A missing key or a
	 * malformed receipt is caught and logged, and no result is returned to the caller; the
	 * validator listener registered on each call only logs the outcome.
	 */
	public void ___postAppsFlyerPurchaseEvent___(JSONObject parameters) throws PackageManager.NameNotFoundException
	{
		try
		{
			String base64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey(Base64EncodedPublicKey);
			JSONObject receiptInfo = new JSONObject(parameters.getString("receipt_info"));
			
		    AppsFlyerLib.getInstance().registerValidatorListener(ModuleCommon._context, new AppsFlyerInAppPurchaseValidatorListener() {
			    @Override
			    public void onValidateInApp() {
			        Log.d(TAG,"Purchase validated successfully");
			    }
			    @Override
			    public void onValidateInAppFailure(String error) {
			        Log.d(TAG,"onValidateInAppFailure called: " + error);
			    }
			});

		    AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(ModuleCommon._context,
				    base64EncodedPublicKey,
				    receiptInfo.getString("signature"),
				    receiptInfo.getString("dataReceipt"),
				    parameters.getString("amount"),
				    parameters.getString("currency"),
				    null);
		}
		catch(Exception ex)
		{
			Log.e("AppsFlyer: ","purchase exception = ", ex);
		}
	}

	/**
	 * Sends one event with the same key/value pairs to AppsFlyer and Firebase. Every value is read
	 * with getString, so {"level": 3} reaches both SDKs as "3". A missing "eventName" or
	 * "eventParams" aborts before either SDK is called, and an exception from AppsFlyer skips the
	 * Firebase log.
	 */
	public void ___postCustomEvent___(JSONObject parameters) throws PackageManager.NameNotFoundException {
		try {
			String eventName = parameters.getString("eventName");
			JSONObject eventParams = parameters.getJSONObject("eventParams");
			
			Map<String, Object> appsFlyereventData = new HashMap<String, Object>();
			Bundle firebaseEventParams = new Bundle();

			Iterator<String> iterator = eventParams.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = eventParams.getString(key);
				appsFlyereventData.put(key, value);
				firebaseEventParams.putString(key, value);

				LogWrapper.i(TAG, String.format("key=%s, value=%s", key, value));
			}

			AppsFlyerLib.getInstance().trackEvent(ModuleCommon._context, eventName, appsFlyereventData);


			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ModuleCommon._context);
			mFirebaseAnalytics.logEvent(eventName, firebaseEventParams);
		}
		catch(Exception e) {
			LogWrapper.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Needs both "key" and "value"; any failure, such as a missing key, is swallowed without
	 * logging.
	 */
	public void ____setCrashlyticsCustomKey___(JSONObject parameters) throws JSONException {
		try {
			String key = parameters.getString("key");
			String value = parameters.getString("value");
			getInstance().setCrashlyticsCustomKey(key, value);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Reads "message" and hands it to the String overload, which ignores null.
	 */
	public void ____postCrashlyticsCustomLog___(JSONObject parameters) throws JSONException {
		try {
			String crashlyticsLogMessage = parameters.getString("message");
			____postCrashlyticsCustomLog___(crashlyticsLogMessage);
		} catch (Exception e) {
			LogWrapper.e(TAG, e.getLocalizedMessage());
		}
	}

	public void ____postCrashlyticsCustomLog___(String crashlyticsLogMessage) {
		if (crashlyticsLogMessage != null) {
			FirebaseCrashlytics.getInstance().log(crashlyticsLogMessage);
		}
	}

	/**
	 * Builds a DeltaDNA event from "eventName", optional "eventParams" and optional
	 * "rewardProducts", then records it. When eventParams contains shouldEngageEvent set to true,
	 * the engage action is run and the calling thread blocks for up to about one second waiting
	 * for the result; any game parameters received are sent back to native code. All exceptions,
	 * including missing keys, are swallowed.
	 */
	public void ____postDeltaDNAEvent___(JSONObject parameters) throws JSONException {
		if(!isDDNAEnabled) {
			return;
		}
		
		try {
			String eventName = parameters.getString("eventName");
			boolean isCallback = false;
			boolean shouldEngage = false;
			Event<?> event = new Event(eventName);

			LogWrapper.d("DDNA", "Posting deltaDNA event "+eventName+" started on thread: " + Thread.currentThread());


			if (parameters.has("eventParams")) {
				JSONObject eventParams = parameters.getJSONObject("eventParams");
				Iterator<String> iterator = eventParams.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					// shouldEngageEvent is a control flag read from the parameters and is never
					// forwarded to DeltaDNA as an event parameter.
					if(key.equals("shouldEngageEvent"))
					{
						isCallback = true;
						shouldEngage = eventParams.getBoolean(key);
					}
					else
					{
						event.putParam(key, eventParams.get(key));
					}
				}
			}
			
			// Each array entry adds one virtual currency to a single Product, and rewardName
			// defaults to the event name. For example,
			// [{"virtualCurrencyName":"Gold","virtualCurrencyType":"GRIND","virtualCurrencyAmount":50}]
			// with no rewardName yields reward {rewardName: eventName, rewardProducts: 50 Gold}.
			if (parameters.has("rewardProducts")) {
				Params _reward;
				Product _rewardProducts = new Product();
				
				JSONArray rewardProducts = parameters.getJSONArray("rewardProducts");
				for(int i = 0; i < rewardProducts.length(); ++i) {
					JSONObject product = rewardProducts.getJSONObject(i);
					_rewardProducts.addVirtualCurrency(product.getString("virtualCurrencyName"), product.getString("virtualCurrencyType"), product.getLong("virtualCurrencyAmount"));
				}
				
				String rewardName = eventName;
				if (parameters.has("rewardName")) {
					rewardName = parameters.getString("rewardName");
				}
				
				_reward = new Params();
				_reward.put("rewardName", rewardName);
				_reward.put("rewardProducts", _rewardProducts);
				event.putParam("reward", _reward);
			}
			// The returned action is run only in the engage case below; otherwise recording the
			// event is all that happens.
			EventAction action = DDNA.instance().recordEvent(event);
			
			if(isCallback && shouldEngage)
			{
				// One-element arrays let the anonymous handlers store results that this method
				// reads after action.run().
				final JSONObject[] finalEngageParameters = {null};
				final boolean[] finalIsActionComplete = {false};

				action.add(new EventActionHandler.GameParametersHandler(new EventActionHandler.Callback<JSONObject>() {
					@Override
					public void handle(JSONObject param) /* param can be null */ {
						finalEngageParameters[0] = param;
						finalIsActionComplete[0] = true;
					}
				}));

				// Evaluation completing also ends the wait, so when no game parameters arrive the
				// stored parameters stay null and no message is sent.
				action.addEvaluateCompleteHandler(new EventActionEvaluateCompleteHandler() {
					@Override
					public void onComplete(Event evt) {
						finalIsActionComplete[0] = true;
					}
				});

				action.run();

				// wait up to one second for the engage response
				long startTime = System.currentTimeMillis();
				boolean isComplete = finalIsActionComplete[0];
				while (!isComplete) {
					isComplete = finalIsActionComplete[0];
					if (!isComplete) {
						if (System.currentTimeMillis() - startTime > 1000) {
							isComplete = true;
						} else {
							Thread.sleep(1);
						}
					}
				}

				JSONObject engageParameters = finalEngageParameters[0];
				// On success native code receives {"eventTrigger": eventName, "params":
				// engageParameters} under "handleEventTriggeredResponse".
				if(engageParameters != null)
				{
					JSONObject parameterBody = new JSONObject();
					parameterBody.put("eventTrigger",eventName);
					parameterBody.put("params",engageParameters);
					AndroidNDKHelper.SendMessageWithParameters("handleEventTriggeredResponse", parameterBody);
				}
			}
			LogWrapper.d("DDNA", "Posting deltaDNA event "+eventName+" finished on thread: " + Thread.currentThread());

		} catch (Exception e) {

		}
	}
	
	/**
	 * Records a purchase transaction only when "transactionName" is present. It also requires
	 * "transactionParams" and "productsSpent" with currencyCode, priceString, purchasedID and a
	 * receiptInfo holding dataReceipt and signature; a missing key is caught and its message
	 * logged, and nothing is recorded.
	 */
	public void ____postDeltaDNATransactionEvent___(JSONObject parameters) throws JSONException {
		if(!isDDNAEnabled) {
			return;
		}
		
		try {
			if (parameters.has("transactionName")) {
				String transactionName = parameters.getString("transactionName");
				LogWrapper.d("DDNA", "Posting deltaDNA transaction event "+transactionName+" started");

				JSONObject productsSpent = parameters.getJSONObject("productsSpent");
				JSONObject transactionParams = parameters.getJSONObject("transactionParams");

				Product transactionProductsAcquired;
				
				// The acquired side is always a single placeholder item, "NO_ITEM" of type
				// "NO_TYPE" with count 1, whatever was bought.
				transactionProductsAcquired = new Product();
				transactionProductsAcquired.addItem("NO_ITEM", "NO_TYPE", 1);

				Product transactionProductsSpent = new Product();

				String currencyCode = productsSpent.getString("currencyCode");
				// priceString is parsed as a float, for example "0.99", then passed through
				// Product.convertCurrency with the currency code before it is set as the real
				// currency spent.
				float price = Float.parseFloat(productsSpent.getString("priceString"));
				transactionProductsSpent.setRealCurrency(currencyCode, Product.convertCurrency(DDNA.instance(), currencyCode, price));

				Transaction<?> transaction;
				transaction = new Transaction(transactionName,
						"PURCHASE",
						transactionProductsAcquired, transactionProductsSpent);
				
				JSONObject receiptInfo = productsSpent.getJSONObject("receiptInfo");
				transaction.setReceipt(receiptInfo.getString("dataReceipt"));
				transaction.setProductId(productsSpent.getString("purchasedID"));
				transaction.setServer("GOOGLE");
				
				// The receipt signature is attached as an extra parameter; then every
				// transactionParams entry is copied onto the transaction unchanged.
				transaction.putParam("transactionReceiptSignature", receiptInfo.getString("signature"));

				Iterator<String> iterator = transactionParams.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					transaction.putParam(key, transactionParams.get(key));
				}
				
				DDNA.instance().recordEvent(transaction);
				LogWrapper.d("DDNA", "Posting deltaDNA transaction event "+transactionName+" finished");
			}
		}
		catch (Exception e) {
			LogWrapper.d("DDNA", e.getMessage());
		}
	}

	/**
	 * A null key or value is ignored rather than passed to Crashlytics.
	 */
	public static void setCrashlyticsCustomKey(String key, String value) {
		if (key != null && value != null)
			FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	/**
	 * Goes through getInstance(), so the first call creates and registers the instance when it
	 * does not exist yet.
	 */
	public static void postCrashlyticsCustomLog(String logMessage) {
		getInstance().____postCrashlyticsCustomLog___(logMessage);
	}
	
	public static void ___postDeltaDNAEvent___(JSONObject parameters) throws JSONException {
		getInstance().____postDeltaDNAEvent___(parameters);
	}
	
	public static void ___postDeltaDNATransactionEvent___(JSONObject parameters) throws JSONException {
		getInstance().____postDeltaDNATransactionEvent___(parameters);
	}

	/**
	 * Reads "message" and records it as a non-fatal error; a missing key is logged instead.
	 */
	public void ____postNonFatalError___(JSONObject parameters) throws JSONException {
		try
		{
			String errorMessage = parameters.getString("message");
			postNonFatalError(errorMessage);
		}
		catch(Exception ex) {
			LogWrapper.e(TAG, ex.getLocalizedMessage());
		}
	}
	
	public static void postNonFatalError(String errorMessage) {
		// The text is wrapped in a new RuntimeException, so the recorded stack trace points at
		// this method, not at the code that reported the error.
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException(errorMessage));
	}

	public static void start() {

	}

	public static void pause() {

	}

	/**
	 * The log line is written on every call, but DeltaDNA is stopped only if initializeDeltaDNA
	 * enabled it.
	 */
	public static void stop() {

		LogWrapper.e("DDNA", "stop");
		if(!isDDNAEnabled) {
			return;
		}
		DDNA.instance().stopSdk();
	}

	/**
	 * Records the trim level in Crashlytics as both a custom key and a log line, then forwards
	 * {"trimMemoryLevel": level} to the GL thread as "onReceiveMemoryWarning". For level 15, the
	 * key "onTrimMemoryLastLevel" becomes "15" and the log reads "onTrimMemory LEVEL = 15".
	 */
	public static void onTrimMemory(int level) {

		setCrashlyticsCustomKey("onTrimMemoryLastLevel", Integer.toString(level));
		postCrashlyticsCustomLog("onTrimMemory LEVEL = " + level);

		JSONObject finalParams = new JSONObject();
		try {
			// If building the JSON fails, the stack trace is printed and the message is still
			// sent, carrying an empty object.
			finalParams.put("trimMemoryLevel", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogWrapper.d(TAG, "Sending ads status to GL thread.");
		CommonModuleUtils.SendMessageWithParametersInGLThread("onReceiveMemoryWarning", finalParams);
	}
}
