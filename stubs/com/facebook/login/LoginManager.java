// Stand-in for the Facebook SDK: starts a login screen for a result and reports its answer.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
	public static final int REQUEST_CODE = 0xFB01;
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_BEHAVIOR = "behavior";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_PROFILE = "profile";
	public static final String EXTRA_ERROR = "error";

	private static final LoginManager instance = new LoginManager();
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
		((CallbackManager.Registry) callbackManager).handler =
				(requestCode, resultCode, data) -> requestCode == REQUEST_CODE && onResult(resultCode, data);
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Starts whatever activity handles ACTION_LOGIN rather than the Facebook SDK's own login
		// screen; with none installed, the registered callback gets an error at once.
		Intent intent = new Intent(ACTION_LOGIN)
				.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
				.putExtra(EXTRA_BEHAVIOR, loginBehavior.name());
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			callback.onError(new FacebookException(e.getMessage()));
		}
	}

	public void logOut() {
		// Only the current token is cleared here, while the Facebook SDK's logout also clears the
		// current profile.
		AccessToken.setCurrentAccessToken(null);
	}

	private boolean onResult(int resultCode, Intent data) {
		Intent extras = data != null ? data : new Intent();
		String token = extras.getStringExtra(EXTRA_ACCESS_TOKEN);
		String error = extras.getStringExtra(EXTRA_ERROR);
		if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else if (resultCode != Activity.RESULT_OK || token == null) {
			callback.onError(new FacebookException(error != null ? error : "Login failed"));
		} else {
			try {
				AccessToken accessToken = new AccessToken(token, new JSONObject(extras.getStringExtra(EXTRA_PROFILE)));
				AccessToken.setCurrentAccessToken(accessToken);
				callback.onSuccess(new LoginResult());
			} catch (JSONException e) {
				callback.onError(new FacebookException(e.getMessage()));
			}
		}
		return true;
	}
}
