/*
 * Connects the native game layer to the Facebook SDK for login, user-profile lookup and app-event
 * logging. initialize creates the static handler once, and init registers it as the
 * "ndk-receiver-module-Facebook" receiver, creates the event logger and the CallbackManager and
 * installs the login callback. Both must run before any other call, and the host activity must
 * forward results through onActivityResult. Login either reuses a valid current access token or
 * starts an interactive login; both paths end in requestUserData, whose profile or error goes back
 * as an "onLoginResult" message on the GL thread. The event-logging methods read their fields from
 * the params and mostly hand the logger call to a new thread.
 */
package com.obvara.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFacebook {
	private static String TAG = ModuleFacebook.class.getSimpleName();

	// ///////////////////////////////////////////////////////////
	// Attributes
	// ///////////////////////////////////////////////////////////

	// static
	public static ModuleFacebook handler = null;

	/**
	 * Created in init; the login callback only fires for activity results passed through
	 * onActivityResult.
	 */
	private static CallbackManager callbackManager = null;

	/**
	 * Host activity taken from ModuleCommon._context; used for the key hash and as the activity
	 * that starts the login.
	 */
	Activity activity = null;

	/**
	 * Created in init and shared by every event-logging method, including those running on worker
	 * threads.
	 */
	public static AppEventsLogger logger = null;

	// ///////////////////////////////////////////////////////////
	// private functions
	// ///////////////////////////////////////////////////////////

	private String getKeyHash(final Context context) {
		// Hashes the first signing certificate with SHA and Base64-encodes the digest, which init
		// only logs; any exception or an empty signature array yields the fixed fallback text
		// instead.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);

			Signature[] signatures = info.signatures;

			if (signatures.length > 0) {
				Signature signature = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (Exception e) {
		}

		return "FAILED_TO_GET. USE OTHER METHOD!";
	}

	private boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// A token that exists but has expired counts as logged out, which makes resumeSession fall
		// back to interactive login.
		return (accessToken != null && (!accessToken.isExpired()));

	}

	/**
	 * Builds the object with "error" and "code" keys that login failures send as the onLoginResult
	 * payload.
	 */
	private JSONObject dumpError(String errString, int errCode) {
		JSONObject returnError = new JSONObject();
		try {
			returnError.put("error", errString);
			returnError.put("code", errCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnError;
	}

	// /////////////////////////////
	// Public functions
	// /////////////////////////////

	public void ___checkLoginStatus___(JSONObject _params) {
		// When not logged in the object stays empty, so the receiver of onLoginStatusResult sees
		// no accessToken key; the reply is posted to the GL thread rather than sent from the
		// caller's thread.
		final JSONObject loginData = new JSONObject();
		if (isLoggedIn()) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();

			try {
				loginData.put("accessToken", accessToken.getToken());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		((ModuleCommon) (ModuleCommon._context)).runOnGLThread(new Runnable(){
			@Override
			public void run() {
				AndroidNDKHelper.SendMessageWithParameters("onLoginStatusResult", loginData);
			}
		});

	}

	public void ___FBMessengerInstallStatus___(JSONObject _params) {
		final JSONObject fbMessengerInstallData = new JSONObject();

		PackageManager pm = ModuleCommon._context.getPackageManager();
		try {
			// Only the lookup's outcome matters: a found package sets the flag true, and
			// NameNotFoundException sets it false.
			pm.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
			try {
				fbMessengerInstallData.put("FBMessengerInstallStatus", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (PackageManager.NameNotFoundException e) {
			try {
				fbMessengerInstallData.put("FBMessengerInstallStatus", false);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}

		((ModuleCommon) (ModuleCommon._context)).runOnGLThread(new Runnable(){
			@Override
			public void run() {
				AndroidNDKHelper.SendMessageWithParameters("onFBMessengerInstallStatusResult", fbMessengerInstallData);
			}
		});
	}

	private void requestUserData(final IFBRequestErrorListner errorListner) {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The callback runs when the asynchronous Graph request finishes, so results arrive after
		// requestUserData has returned.
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject json, GraphResponse response) {

				JSONObject dict = new JSONObject();

				FacebookRequestError facebookRequestError = response.getError();
				// On success onLoginResult is sent even if a required field was missing, with only
				// the fields put before the failure; for example, if "first_name" is absent the
				// message holds accessToken, userID and userName only.
				if (facebookRequestError == null) {
					LogWrapper.d(TAG, "FB_USERDATA request COMPLETED");
					try {
						dict.put("accessToken", accessToken.getToken());
						dict.put("userID", json.get("id"));
						dict.put("userName", json.get("name"));
						dict.put("userFirstName", json.get("first_name"));
						dict.put("userLastName", json.get("last_name"));

						// The inner try keeps the basic fields when parsing the optional friends
						// list or email fails.
						try {

							if (json.has("friends")) {
								// The friends list is reduced to an array of friend ids.
								JSONArray data = json.getJSONObject("friends").getJSONArray("data");
								JSONArray friends = new JSONArray();
								for (int i = 0; i < data.length(); ++i) {
									friends.put(data.getJSONObject(i).getString("id"));
								}
								dict.put("userFriendsList", friends);
							}

							if (json.has("email")) {
								dict.put("userEmail", json.get("email"));
							}
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}

					CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dict);
				} else if (errorListner != null) {
					LogWrapper.e(TAG, "FB_USERDATA request FAILED!");
					errorListner.onError(response.getError());
				}
			}
		});

		Bundle parameters = new Bundle();
		// Field list for the Graph me request; email and friends may be absent from the reply,
		// which is why they are checked with has.
		parameters.putString("fields", "id,name,first_name,last_name,email,friends");
		request.setParameters(parameters);
		request.executeAsync();
	}

	private boolean resumeSession(final IFBRequestErrorListner errorListner) {
		// Returning false tells ___login___ that no request was started, so it goes on to
		// interactive login.
		if (!isLoggedIn()) {
			return false;

		}

		// The wrapper lets callers pass a null listener, in which case errors are dropped.
		IFBRequestErrorListner passedListener = new IFBRequestErrorListner() {

			@Override
			public void onError(FacebookRequestError error) {
				if (errorListner != null) {
					errorListner.onError(error);
				}
			}
		};

		requestUserData(passedListener);

		return true;
	}

	public static void initialize() {
		// Idempotent: only the first call creates the handler and runs init.
		if (handler == null) {
			handler = new ModuleFacebook();
			handler.init();
		}
	}

	public void init() {
		activity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver( this, "ndk-receiver-module-Facebook");


		logger = AppEventsLogger.newLogger(ModuleCommon._context);

		// Turns on SDK debug output with app-event logging behaviour.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

		LogWrapper.d(TAG, "KEYHASH (ADD TO FB ANDROID APPLICATION): " + getKeyHash(activity));

		// Must exist before registerCallback and before any activity result is forwarded.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {

				LogWrapper.d(TAG, "login SUCCESS!. Requesting user data...");

				// After an interactive login the profile is fetched with the new token; a Graph
				// error is reported to onLoginResult as an error object.
				requestUserData(new IFBRequestErrorListner() {

					@Override
					public void onError(FacebookRequestError error) {
						CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(error.getErrorMessage(), error.getErrorCode()));
					}
				});
			}

			@Override
			public void onCancel() {
				LogWrapper.i(TAG, "login CANCELLED!");
				CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError("Cancelled by user", 0));
			}

			@Override
			public void onError(FacebookException error) {
				LogWrapper.e(TAG, "login ERROR " + error.getLocalizedMessage());
				// The code field carries the exception's hashCode.
				CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(error.getLocalizedMessage(), error.hashCode()));
			}
		});
	}

	public static void resumeSession() {
		// Without a connection nothing happens and no message is sent; relies on handler having
		// been set by initialize.
		if (CommonModuleUtils.isConnectedToInternet()) {
			handler.resumeSession(new IFBRequestErrorListner() {
				@Override
				public void onError(FacebookRequestError error) {
					LogWrapper.e(TAG, "failed to restore session with current AccessToken. Need re login");
					// Clearing the token makes later isLoggedIn calls return false, so the next
					// login goes interactive.
					AccessToken.setCurrentAccessToken(null);
					CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", handler.dumpError(error.getErrorMessage(), error.getErrorCode()));
				}
			});
		}
	}

	public void ___login___(final JSONObject _params) {
		try {
			boolean forced = false;
			try {
				// A missing "forced" key leaves it false, so the current token is tried first.
				forced = _params.getBoolean("forced");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			boolean userInfoRequested = false;

			if (!forced) {
				userInfoRequested = resumeSession(new IFBRequestErrorListner() {
					@Override
					public void onError(FacebookRequestError error) {
						// Retry trace: with the token cleared, the recursive call's resumeSession
						// returns false, so it proceeds to interactive login instead of retrying
						// the token again.
						AccessToken.setCurrentAccessToken(null);
						___login___(_params);
					}
				});
			}


			if (!userInfoRequested || forced) {

				int loginBehavior = 0;

				try {
					// Values 0 and 2 select WEB_ONLY and 1 selects NATIVE_WITH_FALLBACK; other
					// numbers keep the current behaviour. A missing or non-integer "behaviour" is
					// rethrown and the outer catch reports it without starting a login.
					loginBehavior = _params.getInt("behaviour");
					if (loginBehavior == 0) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
					} else if (loginBehavior == 1) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
					} else if (loginBehavior == 2) {
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
				// Requests public_profile, email and user_friends; the outcome comes back through
				// the callback registered in init.
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
			}
		}catch (Exception ex){
			// Any failure is reported as "sendGameAnalyticsWarningForFacebook" with an empty
			// object, sent directly rather than through the GL-thread helper.
			JSONObject errorJson = new JSONObject();
			AndroidNDKHelper.SendMessageWithParameters("sendGameAnalyticsWarningForFacebook", errorJson);
		}

	}

	public void ___logout___(JSONObject _params) {

		// When already logged out nothing is sent, so the caller gets no onLogoutResult.
		if (isLoggedIn()) {
			LoginManager.getInstance().logOut();

			AccessToken.setCurrentAccessToken(null);

			// onLogoutResult carries no parameters.
			CommonModuleUtils.SendMessageWithParametersInGLThread("onLogoutResult", null);

		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host activity must call this from its own onActivityResult, and init must already
		// have created callbackManager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	/**
	 * Receives the Graph error when the profile request fails.
	 */
	private interface IFBRequestErrorListner {
		public void onError(FacebookRequestError error);
	}

	// eventsLog

	public void ___logCustomEvent___(JSONObject _params) {
		try {
			final String eventNameString = _params.getString("event_name");
			// event_value is optional and defaults to "0"; a value that is not a number is logged
			// as 0.0 rather than aborting the event.
			String valueString = "0";
			if (_params.has("event_value")) {
				valueString = _params.getString("event_value");
			}
			double eventValue = 0.0;
			try {
				eventValue = Double.parseDouble(valueString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			JSONObject eventParams = null;
			if (_params.has("event_params")) {
				eventParams = _params.getJSONObject("event_params");
			}

			final Bundle parameters = new Bundle();
			if (eventParams != null) {
				// Every event parameter is copied as a string, so numeric values arrive in their
				// string form.
				Iterator<String> iter = eventParams.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					parameters.putString(key, eventParams.getString(key));
				}
			}

			final double passedEventValue = eventValue;

			// All parsing happens on the caller's thread, so bad input aborts before a thread
			// starts; only the logger call runs on the new thread.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					logger.logEvent(eventNameString, passedEventValue, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logAchievementUnlocked___(JSONObject _params) {
		try {
			final String description = _params.getString("description");

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
					// Logged with a fixed value of 1.0.
					logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, 1.0, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logAddToCart___(JSONObject _params) {
		try {
			final String currency = _params.getString("currency");
			// amount becomes the event's value, and the content type is fixed to "product".
			final double amount = _params.getDouble("amount");
			final String content_id = _params.getString("content_id");

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, amount, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logCompleteRegistration___(JSONObject _params) {
		try {
			// registration_method is required; a missing key aborts without logging anything.
			final String registration_method = _params.getString("registration_method");

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registration_method);
					logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, 1.0, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logContentView___(JSONObject _params) {

		try {
			final String currency = _params.getString("currency");
			// Takes the same fields as add-to-cart, logged under the viewed-content event.
			final double amount = _params.getDouble("amount");
			final String content_id = _params.getString("content_id");

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, amount, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logInitiatedCheckout___(JSONObject _params) {
		try {
			final String currency = _params.getString("currency");
			final double amount = _params.getDouble("amount");
			final String content_id = _params.getString("content_id");

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);

					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					// Item count and payment-info flag are fixed rather than taken from params.
					parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
					parameters.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "true");
					logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, amount, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logLevelAchieved___(JSONObject _params) {
		try {
			final int level = _params.getInt("level");

			// For example, level 5 gives the event name "fb_mobile_level_achieved_5", with 5 also
			// stored in the level parameter.
			final String levelName = "fb_mobile_level_achieved_" + level;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, level);
					logger.logEvent(levelName, 1.0, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logPurchase___(JSONObject _params) {
		try {
			final String currency = _params.getString("currency");
			final double amount = _params.getDouble("amount");
			final String content_id = _params.getString("content_id");

			Bundle parameters = new Bundle();
			parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);

			// Runs on the caller's thread, unlike the other log methods; Currency.getInstance
			// throws for a code it does not know, which the catch swallows, so no purchase is
			// logged.
			logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ___logRate___(JSONObject _params) {
		try {
			final String content_id = _params.getString("content_id");
			// The maximum rating is passed on as a string, and the event value is fixed at 1.0.
			final String max_rating_value = _params.getString("max_rating_value");

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					parameters.putString(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, max_rating_value);

					logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, 1.0, parameters);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
