// Stand-in for the EasyNDK bridge between the game's C++ side and the Java modules. With no native
// library here, messages to the native side are written to the log as JSON, and the native side's
// messages come in through receiveNativeMessage.
package com.easyndk.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNDKHelper {
	public static final String TAG = "AndroidNDKHelper";
	private static final Map<String, Object> receivers = new HashMap<String, Object>();

	public static void AddNDKReceiver(Object receiver, String group) {
		receivers.put(group, receiver);
	}

	public static void SendMessageWithParameters(String methodName, JSONObject params) {
		try {
			Log.i(TAG, new JSONObject().put("method", methodName).put("params", params == null ? JSONObject.NULL : params).toString());
		} catch (JSONException e) {
			Log.e(TAG, "cannot write the message " + methodName, e);
		}
	}

	/**
	 * A message from the native side: {"receiver": group, "method": name, "params": {...}} calls
	 * that public method of the group's receiver with the params.
	 */
	public static void receiveNativeMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message);
		Object receiver = receivers.get(json.getString("receiver"));
		if (receiver == null) {
			Log.e(TAG, "no receiver for " + message);
			return;
		}
		try {
			receiver.getClass().getMethod(json.getString("method"), JSONObject.class)
					.invoke(receiver, json.optJSONObject("params"));
		} catch (InvocationTargetException e) {
			Log.e(TAG, json.getString("method") + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "cannot call " + message, e);
		}
	}
}
