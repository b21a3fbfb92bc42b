// Stand-in for the cocos2d-x engine's helper: the engine's key-value store over SharedPreferences.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
	private static SharedPreferences preferences;

	static void init(Context context) {
		preferences = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	public static boolean getBoolForKey(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public static void setBoolForKey(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	// Each value is applied as it is set, so there is nothing left to write.
	public static void flush() {
	}
}
