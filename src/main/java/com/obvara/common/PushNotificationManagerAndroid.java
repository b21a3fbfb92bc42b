/*
 * Bridges push-notification requests from the native side to OneSignal and the DDNA notifications
 * SDK. innitialiseSDK creates the single instance, registers it as the "ndk-receiver-pushmanager"
 * receiver and starts OneSignal. DDNA only takes part once setupDDNANotifications sets the shared
 * isDDNAEnabled flag, which the subscribe methods then check.
 */
package com.obvara.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PushNotificationManagerAndroid {
	public static PushNotificationManagerAndroid instance = null;
	/**
	 * Static and held in memory only, so it stays false in a process until setupDDNANotifications
	 * runs; until then unsubscribe and resubscribe touch OneSignal alone.
	 */
	public static boolean isDDNAEnabled = false;

	public PushNotificationManagerAndroid() {
	}

	public static void innitialiseSDK() {
		// Only the first call creates the instance, registers it and starts OneSignal; later calls
		// do nothing.
		if(instance == null) {
			instance = new PushNotificationManagerAndroid();
			AndroidNDKHelper.AddNDKReceiver(instance, "ndk-receiver-pushmanager");
			OneSignalManager.initOneSignal();
		}

	}


	public static void setupDDNANotifications() {
		LogWrapper.d("DDNA", "Initialising notifications.");
		isDDNAEnabled = true;

		DDNANotifications.register(ModuleCommon.getActivityContext());
		DDNANotifications.setReceiver(DDNANotificationsManager.class);

		// Persists the opt-in as "enableDDNANotifications" in the activity's private preferences;
		// apply writes it asynchronously.
		SharedPreferences.Editor editor = ModuleCommon._context.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean("enableDDNANotifications", true);
		editor.apply();
	}

	public void _sendTags(JSONObject _params) {
		OneSignalManager.sendOneSignalTags(_params);
	}

	public void _deleteTags(JSONObject _params) {
		OneSignalManager.deleteOneSignalTags(_params);
	}

	public void unsubscribeNotifications(JSONObject _params) {
		OneSignalManager.unsubscribeNotifications();

		LogWrapper.d("DDNA", "Unsubscribing from notifications.");
		if (isDDNAEnabled){
			DDNANotifications.unregister();
		}
	}

	public void resubscribeNotifications(JSONObject _params) {
		OneSignalManager.resubscribeNotifications();

		LogWrapper.d("DDNA", "Resubscribing to notifications.");
		if(isDDNAEnabled){
			DDNANotifications.register(ModuleCommon.getActivityContext());
		}
	}

	public void getSystemPermissionStatus(JSONObject _params) {
		boolean areEnabled = NotificationManagerCompat.from(ModuleCommon._context).areNotificationsEnabled();

		// The result is not returned; it is stored under "areSystemNotificationsEnabled" in the
		// engine's key-value store for the caller to read.
		Cocos2dxHelper.setBoolForKey("areSystemNotificationsEnabled", areEnabled);
	}

	public void openSettingsApp(JSONObject _params) {
		String packageName = ModuleCommon._context.getPackageName();
		// Opens the system app-details settings screen for this app's own package name.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
		ModuleCommon._context.startActivity(intent);
	}

}
