/*
 * Static helpers that all reach the running activity through ModuleCommon._context, so none of
 * them may be called before ModuleCommon.onCreate has set it. They keep one identifier per install
 * in private preferences, post messages to the native side on the GL thread, report whether a
 * network is connected, and look up resource ids by name in the app's own package.
 */
package com.obvara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easyndk.classes.AndroidNDKHelper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers the modules share: the install's identifier, messages to the native side, the network
 * state and resource lookups.
 */
public class CommonModuleUtils {
	private static final String PREFERENCES = "CommonModuleUtils";
	private static final String UNIQUE_IDENTIFIER = "uniqueIdentifier";

	/**
	 * Made once per install and kept in the preferences, so it stays the same across restarts.
	 */
	public static synchronized String getUniqueIdentifier() {
		SharedPreferences preferences = ModuleCommon._context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String identifier = preferences.getString(UNIQUE_IDENTIFIER, null);
		// Only the first call ever lands here: a random UUID is saved with apply, which writes
		// asynchronously, and the method is synchronized so two threads cannot each make a
		// different identifier.
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			preferences.edit().putString(UNIQUE_IDENTIFIER, identifier).apply();
		}
		return identifier;
	}

	/**
	 * The cast requires the stored activity to be a ModuleCommon, and the message is sent later on
	 * the GL thread, not during this call.
	 */
	public static void SendMessageWithParametersInGLThread(final String functionName, final JSONObject params) {
		((ModuleCommon) ModuleCommon._context).runOnGLThread(new Runnable() {
			public void run() {
				AndroidNDKHelper.SendMessageWithParameters(functionName, params);
			}
		});
	}

	public static boolean isConnectedToInternet() {
		ConnectivityManager manager = (ConnectivityManager) ModuleCommon._context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return network != null && network.isConnected();
	}

	public static int getIdentifierFromString(String name) {
		return getIdentifier(name, "string");
	}

	public static int getIdentifierFromDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	/**
	 * Resources.getIdentifier returns 0 when no resource of that name and type exists, so callers
	 * get 0 for an unknown name.
	 */
	private static int getIdentifier(String name, String type) {
		return ModuleCommon._context.getResources().getIdentifier(name, type, ModuleCommon._context.getPackageName());
	}
}
