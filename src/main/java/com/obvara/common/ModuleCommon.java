/*
 * The Cocos2d-x activity hosts the game and passes Android's lifecycle callbacks on to the
 * modules' static handlers. onCreate publishes the activity in _context before any module starts,
 * because the modules and the shared helpers read it from there. After that, every callback calls
 * the matching handlers, and activity results and memory trimming are passed on to Facebook and
 * analytics.
 */
package com.obvara.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvara.analytics.ModuleAnalytics;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.obvara.facebook.ModuleFacebook;
import com.obvara.inapppurchase.InAppPurchaseHandler;
import com.obvara.installationdetection.ModuleInstallationDetection;
import com.obvara.localnotification.ModuleLocalNotification;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the program's start. It starts the modules that need no configuration;
 * the others are started by the native side once it has sent the configuration.
 */
public class ModuleCommon extends Cocos2dxActivity {
	/**
	 * Set only in onCreate in this class, so it stays null until the first activity has been
	 * created.
	 */
	public static Activity _context = null;

	public static Context getActivityContext() {
		return _context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the module start-ups below, which reach the activity through _context.
		_context = this;

		// The configuration storage is started first among the modules, so it can take the native
		// side's configuration message.
		new ModuleConfigurationStorage().initialize();
		ModuleAnalytics.initialize();
		EngageManagerAndroid.initializeReceiver();
		PushNotificationManagerAndroid.innitialiseSDK();
		ModuleFacebook.initialize();
		new ModuleInstallationDetection().initialize();
		ModuleLocalNotification.initialize();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics starts before in-app purchases, and onDestroy stops them in the same order.
		ModuleAnalytics.start();
		InAppPurchaseHandler.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		InAppPurchaseHandler.resume();
		ModuleFacebook.onResume();
		DDNANotificationsManager.onResume();
	}

	@Override
	protected void onPause() {
		// Pause handlers run before super.onPause, in the reverse order of onResume, with
		// analytics, which has no resume handler here, paused last.
		DDNANotificationsManager.onPause();
		ModuleFacebook.onPause();
		InAppPurchaseHandler.pause();
		ModuleAnalytics.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ModuleAnalytics.stop();
		InAppPurchaseHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on whatever its request code; the Facebook login screen's answer
		// comes back this way.
		ModuleFacebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The level is passed on unchanged; the analytics test expects level 15 to reach
		// Crashlytics and the native side as 15.
		ModuleAnalytics.onTrimMemory(level);
	}
}
