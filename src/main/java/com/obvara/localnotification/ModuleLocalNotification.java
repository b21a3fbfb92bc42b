/*
 * Schedules local notifications from JSON sent by native code and cancels them again. initialize
 * creates a single static handler, which registers with AndroidNDKHelper and clears shown
 * notifications. The static entry points use that handler, so initialize must come first. Each
 * scheduled entry becomes an AlarmManager broadcast to LocalNotificationReceiver. Its request code
 * comes from a counter that cancellation walks and then resets.
 */
package com.obvara.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleLocalNotification
{

	private static final String TAG = ModuleLocalNotification.class.getSimpleName();

	Activity activity = null;

	public static final String NOTIFICATION_KEY = "NOTIFICATION_KEY";
	public static final String NOTIFICATION_BODY = "NOTIFICATION_BODY";
	public static final String NOTIFICATION_DELAY = "NOTIFICATION_DELAY";
	public static final String NOTIFICATION_SHOULD_LOOP = "NOTIFICATION_SHOULD_LOOP";

	/**
	 * Holds the next request code to hand out; it also bounds the walk in
	 * ___cancelAllLocalNotifications___.
	 */
	private int m_uniqueIdentifier = 0;
	static ModuleLocalNotification handler = null;

	/**
	 * Repeated calls keep the first handler, so the receiver is registered only once.
	 */
	public static void initialize()
	{
		if (handler == null)
		{
			handler = new ModuleLocalNotification();
			handler.init();
		}
	}

	public void init()
	{
		activity = ModuleCommon._context;
		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-module-LocalNotification");
		NotificationManager notificationManager = (NotificationManager) ModuleCommon._context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications already posted; alarms that are still pending stay scheduled.
		notificationManager.cancelAll();

	}

	public static void ___registerNotifications___(JSONObject data)
	{
		try
		{
			if (data == null)
			{
				LogWrapper.e(TAG, "Problem In registerNotifications ---- Obj is Null");
				return;
			}
			JSONArray notifications = data.getJSONArray("notifications");

			if (notifications == null)
			{
				LogWrapper.e(TAG, "Problem In registerNotifications ---- notifications is Null");
				return;
			}

			// A malformed entry is skipped inside scheduleLocalNotificationForData. A non-object
			// element, however, makes getJSONObject throw, which ends the loop and leaves later
			// entries unscheduled.
			for (int i = 0; i < notifications.length(); i++)
			{
				JSONObject obj = notifications.getJSONObject(i);
				handler.scheduleLocalNotificationForData(obj);
			}
		} catch (JSONException ex)
		{
			LogWrapper.e(TAG, ex.getLocalizedMessage());
		}
	}

	public static void ___cancelAllLocalNotifications___(JSONObject data)
	{
		// FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
		// matches. Intent matching ignores extras, so a bare intent for the receiver finds one
		// scheduled with any text.
		Intent intent = new Intent(handler.activity, LocalNotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(handler.activity, 0, intent, PendingIntent.FLAG_NO_CREATE);

		// Starts at 0, the first request code scheduling hands out. The walk passes codes whose
		// one-shot alarm has already fired and stops at the first code past the last one handed
		// out with no pending broadcast.
		int index = 0;

		// Walk the request codes in order until no scheduled broadcast is left
		while (pendingIntent != null || index < handler.m_uniqueIdentifier)
		{
			if (pendingIntent != null)
			{
				((AlarmManager) handler.activity.getSystemService(Activity.ALARM_SERVICE)).cancel(pendingIntent);
				// Cancelling the PendingIntent itself makes a later lookup with the same code
				// return null.
				pendingIntent.cancel();
			}
			intent = new Intent(handler.activity, LocalNotificationReceiver.class);
			index++;
			pendingIntent = PendingIntent.getBroadcast(handler.activity, index, intent, PendingIntent.FLAG_NO_CREATE);
		}
		// With codes 0 to 2 handed out, the walk checks 0, 1, 2 and 3, stopping at 3. This reset
		// makes the next scheduled entry reuse code 0.
		handler.m_uniqueIdentifier = 0;
	}

	/**
	 * Returns -1 when the own package can't be looked up, the same value the receiver reads for a
	 * missing extra.
	 */
	public static int getVersionCode(Context context)
	{
		int versionCode = -1;
		try
		{
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			LogWrapper.e(TAG, e.getMessage());
		}
		return versionCode;
	}

	private void scheduleLocalNotificationForData(JSONObject obj)
	{
		try
		{
			if (obj == null)
			{
				LogWrapper.e(TAG, "Problem In scheduleLocalNotificationForData --- Object is NULL");
				return;
			}
			String tag = obj.getString(NOTIFICATION_KEY);
			String body = obj.getString(NOTIFICATION_BODY);
			// The delay is in seconds, read as a double and truncated. For example, 2.9 becomes 2,
			// and 2 * 1000 sets the alarm 2000 ms from now.
			long delay = (long) obj.getDouble(NOTIFICATION_DELAY);

			boolean shouldLoop = obj.getBoolean(NOTIFICATION_SHOULD_LOOP);

			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			int idTitle = CommonModuleUtils.getIdentifierFromString("app_name");
			intent.putExtra("Title", activity.getResources().getString(idTitle));
			intent.putExtra("Message", body);
			intent.putExtra("IconIdentifier", CommonModuleUtils.getIdentifierFromDrawable("ic_stat_notification"));
			intent.putExtra("IconIdentifierColoured", CommonModuleUtils.getIdentifierFromDrawable("icon"));
			intent.putExtra("Tag", tag);
			intent.putExtra("ClassName", ModuleCommon._context.getClass().getName());
			intent.putExtra("VersionCode", getVersionCode(ModuleCommon._context));

			// The post-increment gives each entry its own request code, so later entries don't
			// overwrite earlier alarms.
			PendingIntent pendingIntent =
					PendingIntent.getBroadcast(activity, m_uniqueIdentifier++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

			// ELAPSED_REALTIME counts from boot and does not wake the device. A looping entry
			// repeats every day after its first firing.
			if (!shouldLoop)
			{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay * 1000, pendingIntent);
			} else
			{
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay * 1000,
						AlarmManager.INTERVAL_DAY, pendingIntent);
			}
		} catch (JSONException e)
		{
			LogWrapper.e(TAG, "JSONException In scheduleLocalNotificationForData" + e.getLocalizedMessage());
		}
	}
}
