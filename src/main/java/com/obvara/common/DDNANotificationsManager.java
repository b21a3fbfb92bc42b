/*
 * Receives push-notification events from the deltaDNA SDK, logs each one, and hands notifications
 * to EngageManagerAndroid.processNotification. A static pause flag, switched by onResume and
 * onPause, controls which notifications are handed on. Posted notifications go through only while
 * the flag is cleared, and opened notifications always go through. The flag starts as true, so
 * notifications posted before the first onResume are only logged.
 */
package com.obvara.common;

import android.content.Context;

import com.deltadna.android.sdk.notifications.EventReceiver;
import com.deltadna.android.sdk.notifications.NotificationInfo;
import com.deltadna.android.sdk.notifications.PushMessage;

public class DDNANotificationsManager extends EventReceiver {

    private static final String TAG = DDNANotificationsManager.class.getSimpleName();

    /**
     * Static, so every receiver instance sees the same value that onResume and onPause set.
     */
    private static boolean isPaused = true;

    public DDNANotificationsManager() {
        LogWrapper.d(TAG, "Constructor: " + this + ", isPaused = " + isPaused);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogWrapper.d(TAG, "onRegistered with: " + registrationId);
    }

    @Override
    protected void onRegistrationFailed(Context context, Throwable exception) {
        LogWrapper.w(TAG, "onRegistrationFailed with: " + exception);
    }

    @Override
    protected void onMessageReceived(Context context, PushMessage push) {
        LogWrapper.d(TAG, "onMessageReceived with: " + push);
    }

    @Override
    protected void onNotificationDismissed(Context context, NotificationInfo n) {
        LogWrapper.d(TAG, "onNotificationDismissed with: " + n);
    }

    @Override
    protected void onNotificationPosted(Context context, NotificationInfo n) {
        LogWrapper.d(TAG, "onNotificationPosted with: " + n);

        // Notifications posted after onPause, or before any onResume, are only logged and not
        // processed.
        if (!isPaused) {
            processNotification(n);
        }
    }

    @Override
    protected void onNotificationOpened(Context context, NotificationInfo n) {
        LogWrapper.d(TAG, "onNotificationOpened with: " + n);

        // Opening a notification always forwards it, whatever the pause state.
        processNotification(n);
    }

    protected void processNotification(NotificationInfo n) {
        LogWrapper.d(TAG, "processNotification with: " + n);
        EngageManagerAndroid.processNotification(n);
    }

    public static void onResume() {
        LogWrapper.d(TAG, "onResume");
        isPaused = false;
    }

    public static void onPause() {
        LogWrapper.d(TAG, "onPause");
        isPaused = true;
    }
}
