/*
 * Test harness shared by the Robolectric tests. start resets the listed classes' static state,
 * then runs ModuleCommon through Robolectric's full launch, so every module starts as in a fresh
 * process. Messages reach the game through the same bridge entry the native side uses, and what
 * the game sends back is read from the lines AndroidNDKHelper logs under its TAG, parsed as JSON.
 * await drives the main looper for code that answers asynchronously.
 */
package com.obvara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.ModuleCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test support: starts the game as Android does and plays the native side through the bridge.
 * Robolectric keeps static fields between tests, so the modules' singletons are cleared first, as
 * in a new process.
 */
public final class Game {
	/**
	 * Each name must resolve on the test class path, or Class.forName makes start throw.
	 */
	private static final String[] SINGLETONS = {"com.obvara.analytics.ModuleAnalytics", "com.obvara.common.EngageManagerAndroid",
			"com.obvara.common.PushNotificationManagerAndroid", "com.obvara.facebook.ModuleFacebook",
			"com.obvara.inapppurchase.InAppPurchaseHandler", "com.obvara.localnotification.ModuleLocalNotification",
			"com.obvara.configurationstorage.ModuleConfigurationStorage", "com.deltadna.android.sdk.DDNA",
			"com.deltadna.android.sdk.notifications.DDNANotifications", "com.facebook.AccessToken"};

	public static ActivityController<ModuleCommon> start() throws Exception {
		for (String name : SINGLETONS) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Final fields cannot be reset, and TAG is left alone so logs keep the tags the
				// tests read.
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getName().equals("TAG")) {
					field.setAccessible(true);
					// Only boolean primitives get false; any other primitive field here, such as
					// an int, would make set throw IllegalArgumentException on null.
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		// setup runs create, start, postCreate, resume and visible, so the module start-up and the
		// resume handlers have all run when this returns.
		return Robolectric.buildActivity(ModuleCommon.class).setup();
	}

	public static void send(String receiver, String method, JSONObject params) throws JSONException {
		// A null params removes the key from the message, which is how the tests send messages
		// without parameters.
		AndroidNDKHelper.receiveNativeMessage(new JSONObject().put("receiver", receiver).put("method", method).put("params", params).toString());
	}

	public static void configure(JSONObject settings) throws JSONException {
		// Each call sends a whole configuration, and the storage replaces the earlier one with it.
		send("ndk-receiver-configurationStorage-module", "___loadConfiguration___", settings);
	}

	/** The params of each message sent to the native side under that name, oldest first. */
	public static List<JSONObject> sent(String method) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		// Lines are read in log order; each must be a JSON object with a method or JSONException
		// is thrown, and params is null when a message carries none.
		for (String message : logged(AndroidNDKHelper.TAG)) {
			JSONObject json = new JSONObject(message);
			if (json.getString("method").equals(method)) {
				found.add(json.optJSONObject("params"));
			}
		}
		return found;
	}

	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle, so a condition that is already true costs one
		// idle and no sleep; on timeout it returns quietly and leaves the caller's assertion to
		// fail.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
