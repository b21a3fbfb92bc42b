// Stand-in for the Facebook SDK: its settings, which do nothing here.
package com.facebook;

public class FacebookSdk {
	/**
	 * Both settings are ignored here, unlike the Facebook SDK, where they turn on and widen its
	 * debug logging.
	 */
	public static void setIsDebugEnabled(boolean enabled) {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
