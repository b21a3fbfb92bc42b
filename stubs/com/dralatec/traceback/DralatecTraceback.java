// Stand-in for the Dralatec traceback SDK's entry: with no traceback service here, it keeps and
// logs the app key, configuration and tags it is given.
package com.dralatec.traceback;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class DralatecTraceback {
	private static final String TAG = "DralatecTraceback";
	private static final DralatecTraceback instance = new DralatecTraceback();

	public static DralatecTraceback getInstance() {
		return instance;
	}

	public void initialize(Context context, String appKey, DralatecConfig config) {
		Log.i(TAG, "initialized appKey=" + appKey + " " + config);
	}

	public void addTags(List<String> tags) {
		Log.i(TAG, "tags " + tags);
	}
}
