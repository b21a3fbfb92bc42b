/*
 * Passes the native side's push calls on to the OneSignal SDK, which is started with the activity
 * held in ModuleCommon._context.
 */
package com.obvara.common;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The native side's push calls, over the OneSignal SDK.
 */
public class OneSignalManager {
	public static void initOneSignal() {
		OneSignal.startInit(ModuleCommon._context).init();
	}

	public static void sendOneSignalTags(JSONObject tags) {
		OneSignal.sendTags(tags);
	}

	/**
	 * Only the keys of the given object are used: those tags are removed whatever their values.
	 */
	public static void deleteOneSignalTags(JSONObject tags) {
		// deleteTags takes a collection of names, so the object's keys are copied into a list; an
		// empty object gives an empty list.
		List<String> keys = new ArrayList<String>();
		Iterator<String> iterator = tags.keys();
		while (iterator.hasNext()) {
			keys.add(iterator.next());
		}
		OneSignal.deleteTags(keys);
	}

	public static void unsubscribeNotifications() {
		// Subscription is switched with one flag: false here, true in resubscribeNotifications.
		OneSignal.setSubscription(false);
	}

	public static void resubscribeNotifications() {
		OneSignal.setSubscription(true);
	}
}
