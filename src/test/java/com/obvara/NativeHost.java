/*
 * Runs a script of native-side calls against a live ModuleCommon and echoes each line and the
 * whole Android log to standard output. Each line is either sent through the bridge or called as a
 * static method by reflection, and the activity is torn down at the end so the closing handlers
 * run too.
 */
package com.obvara;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.ModuleCommon;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android starts ModuleCommon, then the game's native side drives the modules from a
 * script, one JSON a line: {"receiver", "method", "params"} is a message through the bridge, and
 * {"call": "package.Class.method"} a static call over JNI. Run: mvn -q test -Dtest=NativeHost
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHost {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<ModuleCommon> controller = Robolectric.buildActivity(ModuleCommon.class).setup();
		// The path comes from the script system property, or examples/native-calls.jsonl relative
		// to the working directory; blank lines are skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/native-calls.jsonl")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("native> " + line);
			JSONObject json = new JSONObject(line);
			if (json.has("call")) {
				String call = json.getString("call");
				// The call is split at the last dot, so "a.b.C.m" calls the public no-argument
				// static method m of a.b.C; a call with no dot gives -1 and substring throws.
				int dot = call.lastIndexOf('.');
				Class.forName(call.substring(0, dot)).getMethod(call.substring(dot + 1)).invoke(null);
			} else {
				AndroidNDKHelper.receiveNativeMessage(line);
			}
			// A fixed pause gives work a line started on other threads time to finish before the
			// next line.
			Thread.sleep(200);
		}
		// Pause, stop and destroy run in order, as Android would run them.
		controller.pause().stop().destroy();
	}
}
