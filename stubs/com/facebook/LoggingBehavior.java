// Stand-in for the Facebook SDK: what the SDK may log.
package com.facebook;

public enum LoggingBehavior {
	/**
	 * Only one of the Facebook SDK's logging behaviors is kept here.
	 */
	APP_EVENTS
}
