/*
 * Checks that starting the game publishes the activity and hooks the modules up to the bridge so a
 * message gets its answer, and that each configuration message wholly replaces the one before it.
 */
package com.obvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvara.Game;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleCommonTest {
	@Test
	public void startRegistersModulesAndTheirAnswersReachTheNativeSide() throws Exception {
		ModuleCommon activity = Game.start().get();
		assertSame(activity, ModuleCommon._context);

		// The game's own package is asked about, so it must be reported as installed, with the
		// package name echoed back.
		Game.send("ndk-receiver-installationdetection-module", "___isGameInstalled___",
				new JSONObject().put("packageName", activity.getPackageName()));

		JSONObject answer = Game.sent("isGameInstalledStatus").get(0);
		assertTrue(answer.getBoolean("isInstalled"));
		assertEquals(activity.getPackageName(), answer.getString("packageName"));
	}

	@Test
	public void configurationIsReplacedWholeAndMissingKeysReadEmpty() throws Exception {
		Game.start();
		Game.configure(new JSONObject().put("APPFLYER_KEY", "first").put("DRALATEC_APP_KEY", "dropped"));
		// The second configuration drops DRALATEC_APP_KEY: a missing key reads as empty, a
		// non-string value as its JSON text such as [1], and both loads together leave one line
		// under the storage TAG.
		Game.configure(new JSONObject().put("APPFLYER_KEY", "second").put("LIST", new JSONArray().put(1)));

		assertEquals("second", ModuleConfigurationStorage.getValueForKey("APPFLYER_KEY"));
		assertEquals("[1]", ModuleConfigurationStorage.getValueForKey("LIST"));
		assertEquals("", ModuleConfigurationStorage.getValueForKey("DRALATEC_APP_KEY"));
		assertEquals(1, ShadowLog.getLogsForTag(ModuleConfigurationStorage.TAG).size());
	}
}
