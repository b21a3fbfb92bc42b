// Stand-in for the Facebook SDK: a /me request, answered on a new thread from the token's profile
// (a token without a profile is one Graph does not know).
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Thread(() -> {
			if (accessToken == null || accessToken.isExpired() || accessToken.profile == null) {
				callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Missing, expired or unknown access token", 190)));
				return;
			}
			JSONObject me;
			try {
				// The answer is built from the token's stored profile, keeping only the names in
				// the fields parameter, instead of a call to the Graph API.
				me = new JSONObject(accessToken.profile, parameters.getString("fields", "").split(","));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			callback.onCompleted(me, new GraphResponse(null));
		}).start();
	}
}
