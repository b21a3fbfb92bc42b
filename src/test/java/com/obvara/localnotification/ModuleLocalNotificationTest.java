/*
 * Checks the local-notification module by registering notifications through game messages and then
 * inspecting Robolectric's shadow alarm and notification managers. An alarm is fired by sending
 * its pending intent and draining the main looper, so that the receiver runs and posts. The tests
 * also check that a registered notification is not posted once the installed version has changed,
 * and that cancelling clears every alarm and restarts the numbering.
 */
package com.obvara.localnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.os.SystemClock;

import com.obvara.Game;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ModuleLocalNotificationTest {
	static final String G = "ndk-receiver-module-LocalNotification";
	ModuleCommon a;
	ShadowAlarmManager alarms;
	ShadowNotificationManager shown;

	void start() throws Exception {
		a = Game.start().get();
		alarms = shadowOf(a.getSystemService(AlarmManager.class));
		shown = shadowOf(a.getSystemService(NotificationManager.class));
	}

	/**
	 * The delay is in seconds, as the expected trigger times below show.
	 */
	static JSONObject note(String key, double delay, boolean loop) throws Exception {
		return new JSONObject().put("NOTIFICATION_KEY", key).put("NOTIFICATION_BODY", "Body " + key)
				.put("NOTIFICATION_DELAY", delay).put("NOTIFICATION_SHOULD_LOOP", loop);
	}

	static void register(JSONObject... notes) throws Exception {
		Game.send(G, "___registerNotifications___", new JSONObject().put("notifications", new JSONArray(notes)));
	}

	static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// Sending only queues the broadcast; idling the main looper delivers it to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachNotificationGetsAnAlarmAndFiringPostsIt() throws Exception {
		start();
		// Read before registering, so trigger times are expected at exactly now plus the delay.
		long now = SystemClock.elapsedRealtime();
		register(note("a", 90.7, false), note("b", 3600, true));
		ScheduledAlarm first = alarms.getNextScheduledAlarm(), looping = alarms.getNextScheduledAlarm();
		// 90.7 s must give now + 90000 ms, so the fraction is dropped rather than rounded up to
		// 91000.
		assertEquals(now + 90000, first.triggerAtTime);
		assertEquals(0, first.interval);
		assertEquals(now + 3600000, looping.triggerAtTime);
		// A looping note repeats daily whatever its delay: 3600 s first fires after an hour, then
		// every INTERVAL_DAY.
		assertEquals(AlarmManager.INTERVAL_DAY, looping.interval);

		fire(first);
		assertEquals(1, shown.getAllNotifications().size());
		// The key "a" is the tag and LOCAL_NOTIFICATION_TAG is the id.
		Notification n = shown.getNotification("a", LocalNotificationReceiver.LOCAL_NOTIFICATION_TAG);
		assertEquals("Obvara", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body a", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("LOCAL_NOTIFICATION_CHANNEL", n.getChannelId());
		assertEquals(ModuleCommon.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmFromAnotherVersionPostsNothing() throws Exception {
		start();
		register(note("a", 1, false));
		// Raising the installed version code after scheduling must make the alarm post nothing
		// when it fires.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).setLongVersionCode(2);
		fire(alarms.getNextScheduledAlarm());
		assertTrue(shown.getAllNotifications().isEmpty());
	}

	@Test
	public void cancelRemovesEveryAlarmPastAFiredOneAndNumberingRestarts() throws Exception {
		start();
		register(note("a", 1, false), note("b", 2, true), note("c", 3, true));
		PendingIntent fired = alarms.getNextScheduledAlarm().operation;
		// Cancelling the first alarm's intent leaves b and c scheduled behind it.
		fired.cancel();
		Game.send(G, "___cancelAllLocalNotifications___", null);
		// Every alarm must be gone, including those after the cancelled one.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		register(note("c", 3, false));
		// After cancelling, request codes must start again from 0.
		assertEquals(0, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
	}
}
