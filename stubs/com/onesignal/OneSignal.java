// Stand-in for the OneSignal push SDK: with no push service here, it keeps the tags it is given
// and writes each change of the tags and of the subscription to the log.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {
	private static final String TAG = "OneSignal";
	private static final JSONObject tags = new JSONObject();

	public static class Builder {
		public void init() {
			Log.i(TAG, "initialized");
		}
	}

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static synchronized void sendTags(JSONObject newTags) {
		try {
			Iterator<String> keys = newTags.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Tags are merged only into this in-memory object and logged; nothing is sent to
				// OneSignal.
				tags.put(key, newTags.get(key));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad tags " + newTags, e);
		}
		Log.i(TAG, "tags " + tags);
	}

	public static synchronized void deleteTags(Collection<String> keys) {
		for (String key : keys) {
			tags.remove(key);
		}
		Log.i(TAG, "tags " + tags);
	}

	public static void setSubscription(boolean enable) {
		// Only logged here, while OneSignal would change whether the device receives pushes.
		Log.i(TAG, "subscription " + enable);
	}
}
