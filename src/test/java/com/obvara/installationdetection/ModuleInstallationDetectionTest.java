/*
 * Checks the installation-detection module through game messages, with Robolectric's package
 * manager given one other game, com.other.game, that has a launcher activity. Each check is sent a
 * list of three packages: the running game, the added one and one that is not installed. The
 * answers must report the running game as both installed and current, and the added game as
 * installed but not current.
 */
package com.obvara.installationdetection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.Game;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ModuleInstallationDetectionTest {
	static final String G = "ndk-receiver-installationdetection-module", O = "com.other.game";
	static final ComponentName MAIN = new ComponentName(O, O + ".Main");

	/**
	 * The MAIN/LAUNCHER filter gives the package a launch intent, which Android uses to find and
	 * start a package's entry activity.
	 */
	static ModuleCommon startWithOtherGame() throws Exception {
		ModuleCommon a = Game.start().get();
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.addActivityIfNotPresent(MAIN);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(MAIN, f);
		return a;
	}

	@Test
	public void installedGameChecksAnswerPerPackage() throws Exception {
		startWithOtherGame();
		Game.send(G, "___isGameInstalled___", new JSONObject().put("packageName", O));
		JSONObject p = new JSONObject().put("packageNames", new JSONArray().put("com.obvara.game").put(O).put("com.missing"));
		// Builds the message names as the receiver spells them, for example
		// ___checkNumerOfGameInstalled___.
		for (String m : new String[] {"NumerOfGame", "ListOfGame", "AllGames"}) {
			Game.send(G, "___check" + m + "Installed___", p);
		}
		assertEquals("{\"isInstalled\":true,\"packageName\":\"" + O + "\"}", Game.sent("isGameInstalledStatus").get(0).toString());
		// 2 counts com.obvara.game and the added game, but not com.missing.
		assertEquals(2, Game.sent("numberOfGameInstalledStatus").get(0).getInt("numberOfGamesInstalled"));
		assertEquals("{\"com.obvara.game\":true,\"" + O + "\":true,\"com.missing\":false}",
				Game.sent("checkListOfGameInstalledStatus").get(0).toString());
		String f = "{\"kIsInstalled\":%s,\"kIsCurrentGame\":%s}";
		assertEquals("{\"com.obvara.game\":" + String.format(f, true, true) + ",\"" + O + "\":" + String.format(f, true, false)
				+ ",\"com.missing\":" + String.format(f, false, false) + "}", Game.sent("checkAllGamesInstalledStatus").get(0).toString());
	}

	@Test
	public void launchStartsTheGamesLaunchIntentAndAMissingGameNothing() throws Exception {
		ModuleCommon a = startWithOtherGame();
		Game.send(G, "___launchApp___", new JSONObject().put("packageName", O));
		// The started intent must target MAIN, the launcher activity registered above.
		assertEquals(MAIN, shadowOf(a).getNextStartedActivity().getComponent());
		Game.send(G, "___launchApp___", new JSONObject().put("packageName", "com.missing"));
		// A package with no launch intent must start nothing and log nothing containing "failed".
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(Game.logged(AndroidNDKHelper.TAG).toString().contains("failed"));
	}
}
