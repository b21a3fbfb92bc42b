/*
 * Builds and posts a local notification when a broadcast scheduled by ModuleLocalNotification
 * arrives. It reads the title, message, tag, icon ids and activity class name from the intent
 * extras. It drops the broadcast if the app's version code differs from the one stored at
 * scheduling. On Android O and later it creates the notification channel before posting.
 */
package com.obvara.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obvara.common.LogWrapper;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	public final static int LOCAL_NOTIFICATION_TAG = 11231;

	private static final String TAG = LocalNotificationReceiver.class.getSimpleName();
	private static final String CHANNEL_ID = "LOCAL_NOTIFICATION_CHANNEL";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (intent == null)
			{
				LogWrapper.e(TAG, "Problem In registerNotification ---- intent is Null");
				return;
			}

			// A missing extra reads as -1. An alarm scheduled under version 5 that fires after an
			// update to version 6 is dropped here.
			if (intent.getIntExtra("VersionCode", -1) != ModuleLocalNotification.getVersionCode(context))
			{
				LogWrapper.e(TAG, "Version code has changed since notification was scheduled");
				return;
			}

			String title = intent.getStringExtra("Title");
			String message = intent.getStringExtra("Message");
			String tag = intent.getStringExtra("Tag");
			int iconidentifier = intent.getIntExtra("IconIdentifier", 0);
			int iconidentifier_coloured = intent.getIntExtra("IconIdentifierColoured", 0);
			String className = intent.getStringExtra("ClassName");
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Tapping the notification opens the activity class recorded at scheduling. An unknown
			// class name jumps to the ClassNotFoundException handler, and nothing is shown.
			Intent notifyIntent = new Intent(context, Class.forName(className));

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one content
			// PendingIntent.
			PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

			Notification notification = builder.setContentTitle(title).setContentText(message).setSound(alarmSound)
					.setSmallIcon(iconidentifier)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconidentifier_coloured)).setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingNotifyIntent).build();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				builder.setChannelId(CHANNEL_ID);
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not add a second channel, so
			// repeating this on every broadcast leaves one channel.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				String channelName = "Local Notifications";
				NotificationChannel notificationchannel =
						new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(notificationchannel);
			}
			// The tag together with the fixed id identifies the notification: a new post with the
			// same tag replaces the shown one, while different tags stay side by side.
			notificationManager.notify(tag, LOCAL_NOTIFICATION_TAG, notification);
		}
		catch (ClassNotFoundException e)
		{
			LogWrapper.e(TAG, "Unable to find Class Name " + intent.getStringExtra("ClassName"));
		}
	}
}
