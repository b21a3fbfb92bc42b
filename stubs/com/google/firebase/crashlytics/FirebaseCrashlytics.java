// Stand-in for Firebase Crashlytics: with no Google services here, the keys, log lines and non-fatal
// exceptions it is given are kept for the next report and written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
	private final Map<String, String> customKeys = new HashMap<String, String>();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String message) {
		Log.i(TAG, "log " + message);
	}

	public synchronized void setCustomKey(String key, String value) {
		customKeys.put(key, value);
		Log.i(TAG, "key " + key + "=" + value);
	}

	public synchronized void recordException(Throwable throwable) {
		// Only writes the exception and current keys to the log, where Crashlytics would queue a
		// non-fatal report.
		Log.e(TAG, "non-fatal keys=" + customKeys, throwable);
	}
}
