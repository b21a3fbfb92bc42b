// Stand-in for the DeltaDNA SDK's DDNANotifications: remembers registration and the receiver class.
package com.deltadna.android.sdk.notifications;

import android.content.Context;
import android.util.Log;

public final class DDNANotifications {
	private static final String TAG = "DDNA-standin";
	private static boolean registered;
	private static Class<? extends EventReceiver> receiver;

	public static void register(Context context) {
		// Only sets a flag and logs, unlike the DeltaDNA SDK, which registers the device for push
		// messages.
		registered = true;
		Log.i(TAG, "notifications register");
	}

	public static void unregister() {
		registered = false;
		Log.i(TAG, "notifications unregister");
	}

	public static void setReceiver(Class<? extends EventReceiver> receiverClass) {
		receiver = receiverClass;
		Log.i(TAG, "notifications setReceiver " + receiverClass);
	}

	public static boolean isRegistered() {
		return registered;
	}

	public static Class<? extends EventReceiver> getReceiver() {
		return receiver;
	}
}
