/*
 * Tests the push module through its bridge receiver: OneSignal start-up, tags, subscription,
 * DeltaDNA notification registration, broadcast handling, the permission status and the settings
 * screen. OneSignal's state is read back from its log tag, where last gives the newest line.
 */
package com.obvara.common;

import static com.deltadna.android.sdk.notifications.EventReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.obvara.Game;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerAndroidTest {
	static final String G = "ndk-receiver-pushmanager";

	/**
	 * Throws IndexOutOfBoundsException when OneSignal has logged nothing yet.
	 */
	static String last() {
		List<String> l = Game.logged("OneSignal");
		return l.get(l.size() - 1);
	}

	@Test
	public void startInitializesOneSignalOnce() throws Exception {
		Game.start();
		// A second call after start must not start OneSignal again, so the log keeps a single
		// line.
		PushNotificationManagerAndroid.innitialiseSDK();
		assertEquals(List.of("initialized"), Game.logged("OneSignal"));
	}

	@Test
	public void tagsAndSubscriptionReachOneSignalAndDDNAOnceSetUp() throws Exception {
		Game.start();
		Game.send(G, "_sendTags", new JSONObject().put("t1", "a").put("t2", 2));
		// The tags line has five characters before the JSON of all current tags; t2 keeps its
		// integer type.
		JSONObject tags = new JSONObject(last().substring(5));
		assertEquals("a", tags.get("t1"));
		assertEquals(2, tags.get("t2"));
		// Deleting uses only the keys, so the value x plays no part: t1 goes and t2 stays.
		Game.send(G, "_deleteTags", new JSONObject().put("t1", "x"));
		tags = new JSONObject(last().substring(5));
		assertFalse(tags.has("t1"));
		assertTrue(tags.has("t2"));

		// Before setupDDNANotifications, resubscribing changes OneSignal only; after it,
		// unsubscribing and resubscribing also unregister and register DeltaDNA.
		Game.send(G, "resubscribeNotifications", null);
		assertEquals("subscription true", last());
		assertFalse(DDNANotifications.isRegistered());
		PushNotificationManagerAndroid.setupDDNANotifications();
		Game.send(G, "unsubscribeNotifications", null);
		assertEquals("subscription false", last());
		assertFalse(DDNANotifications.isRegistered());
		Game.send(G, "resubscribeNotifications", null);
		assertTrue(DDNANotifications.isRegistered());
	}

	@Test
	public void ddnaSetUpRegistersTheManagerAndKeepsTheChoice() throws Exception {
		ModuleCommon a = Game.start().get();
		// Setup registers DDNANotificationsManager as the receiver and saves
		// enableDDNANotifications as true in the activity's private preferences, mode 0.
		PushNotificationManagerAndroid.setupDDNANotifications();
		assertTrue(DDNANotifications.isRegistered());
		assertEquals(DDNANotificationsManager.class, DDNANotifications.getReceiver());
		assertTrue(a.getPreferences(0).getBoolean("enableDDNANotifications", false));
	}

	/**
	 * Sends a DeltaDNA action with a promo id from the shared activity, then runs the main looper
	 * so receivers handle it at once.
	 */
	static void push(String action, String promo) {
		ModuleCommon._context.sendBroadcast(new Intent(action).putExtra("promo_id", promo));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openedPushesAreProcessedPostedOnlyWhileResumed() throws Exception {
		// p1 is posted while resumed and processed, p2 is posted while paused and ignored, and p3
		// is opened while paused and still processed.
		ActivityController<ModuleCommon> c = Game.start();
		push(ACTION_NOTIFICATION_POSTED, "p1");
		c.pause();
		push(ACTION_NOTIFICATION_POSTED, "p2");
		push(ACTION_NOTIFICATION_OPENED, "p3");
		String p = "Processing notification with promo_id = ";
		assertEquals(List.of(p + "p1", p + "p3"), Game.logged("EngageManagerAndroid"));
	}

	@Test
	public void permissionStatusFollowsTheSystemSetting() throws Exception {
		ModuleCommon a = Game.start().get();
		for (boolean on : new boolean[] {false, true}) {
			shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
			Game.send(G, "getSystemPermissionStatus", null);
			// The default is the opposite of the expected value, so the check fails if nothing was
			// stored.
			assertEquals(on, Cocos2dxHelper.getBoolForKey("areSystemNotificationsEnabled", !on));
		}
	}

	@Test
	public void settingsOpensThisAppsDetails() throws Exception {
		ModuleCommon a = Game.start().get();
		Game.send(G, "openSettingsApp", null);
		// The settings screen must be this app's details page, addressed by a package: URI with
		// the test application id.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:com.obvara.game", i.getDataString());
	}
}
