// Stand-in for the Facebook SDK: a sign-in token with its user's profile and an expiry.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
	private static AccessToken current;
	private final String token;
	/**
	 * Holds the signed-in user's profile, which GraphRequest answers from here; the Facebook SDK's
	 * AccessToken carries no such profile.
	 */
	final JSONObject profile;
	private final long expiresAtMillis;

	public AccessToken(String token, JSONObject profile) {
		this(token, profile, Long.MAX_VALUE);
	}

	public AccessToken(String token, JSONObject profile, long expiresAtMillis) {
		this.token = token;
		this.profile = profile;
		this.expiresAtMillis = expiresAtMillis;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAtMillis;
	}
}
