// Stand-in for the DeltaDNA SDK's EventReceiver: turns notification broadcasts into callbacks.
package com.deltadna.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class EventReceiver extends BroadcastReceiver {
	private static final String PREFIX = "com.deltadna.android.sdk.notifications.";
	public static final String ACTION_REGISTERED = PREFIX + "REGISTERED";
	public static final String ACTION_REGISTRATION_FAILED = PREFIX + "REGISTRATION_FAILED";
	public static final String ACTION_MESSAGE_RECEIVED = PREFIX + "MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_POSTED = PREFIX + "NOTIFICATION_POSTED";
	public static final String ACTION_NOTIFICATION_OPENED = PREFIX + "NOTIFICATION_OPENED";
	public static final String ACTION_NOTIFICATION_DISMISSED = PREFIX + "NOTIFICATION_DISMISSED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTERED.equals(action)) {
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (ACTION_REGISTRATION_FAILED.equals(action)) {
			onRegistrationFailed(context, new Exception(intent.getStringExtra("error")));
		} else {
			PushMessage message = new PushMessage(intent.getExtras());
			if (ACTION_MESSAGE_RECEIVED.equals(action)) {
				onMessageReceived(context, message);
			} else if (ACTION_NOTIFICATION_POSTED.equals(action)) {
				onNotificationPosted(context, new NotificationInfo(message));
			} else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
				onNotificationOpened(context, new NotificationInfo(message));
			} else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
				onNotificationDismissed(context, new NotificationInfo(message));
			}
		}
	}

	protected void onRegistered(Context context, String registrationId) {}

	protected void onRegistrationFailed(Context context, Throwable reason) {}

	protected void onMessageReceived(Context context, PushMessage message) {}

	protected void onNotificationPosted(Context context, NotificationInfo info) {}

	protected void onNotificationOpened(Context context, NotificationInfo info) {}

	protected void onNotificationDismissed(Context context, NotificationInfo info) {}
}
