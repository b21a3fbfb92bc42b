// Stand-in for the Facebook SDK: how the login screen should sign in.
package com.facebook.login;

public enum LoginBehavior {
	/**
	 * Only two of the Facebook SDK's login behaviors are kept here.
	 */
	WEB_ONLY,
	NATIVE_WITH_FALLBACK
}
