/*
 * Drives the Facebook module the way the native side does: login, session resume, login status,
 * logout, Messenger detection and app events. Login screens are answered by hand through
 * Robolectric's record of started activities, and results are read from the messages the module
 * sends back, with waits on the main looper where the module answers asynchronously.
 */
package com.obvara.facebook;

import static com.facebook.login.LoginManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.obvara.Game;
import com.obvara.common.ModuleCommon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleFacebookTest {
	/**
	 * The profile tied to test access tokens; USER is the exact text the native side must get for
	 * it, with friends reduced to their ids.
	 */
	static String PROFILE = "{id:'42',name:'Ann Lee',first_name:Ann,last_name:Lee,email:'a@b.c',friends:{data:[{id:'7'},{id:'8'}]}}";
	/**
	 * Compared as text, so key order matters: token, id, name, first and last name, friend ids in
	 * order, then email.
	 */
	static String USER = "{\"accessToken\":\"tok\",\"userID\":\"42\",\"userName\":\"Ann Lee\",\"userFirstName\":\"Ann\","
			+ "\"userLastName\":\"Lee\",\"userFriendsList\":[\"7\",\"8\"],\"userEmail\":\"a@b.c\"}";
	ModuleCommon game;
	/**
	 * Filled by the app-events test and keyed by event name, so a name logged twice keeps only the
	 * last event.
	 */
	Map<String, JSONObject> events = new HashMap<>();

	static void send(String method, String params) throws Exception {
		Game.send("ndk-receiver-module-Facebook", method, new JSONObject(params));
	}

	static List<JSONObject> results(int count) throws Exception {
		// Waits for at least count results, then returns all of them, oldest first.
		Game.await(() -> Game.sent("onLoginResult").size() >= count);
		return Game.sent("onLoginResult");
	}

	// answers the started login screen; gives its behaviour
	String answer(int code, Intent data) {
		// Throws NullPointerException if no login screen was started for a result; the screen must
		// be the login action.
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ACTION_LOGIN, started.getAction());
		// The result goes back as if the login screen had answered; the behaviour extra shows how
		// the login was asked to run.
		shadowOf(game).receiveResult(started, code, data);
		return started.getStringExtra(EXTRA_BEHAVIOR);
	}

	@Test
	public void loginScreenOkSendsTheUserDataAndTheNextLoginResumesWithIt() throws Exception {
		game = Game.start().get();
		send("___login___", "{forced:false,behaviour:1}");
		// behaviour 1 shows as NATIVE_WITH_FALLBACK, and an OK answer with token and profile gives
		// USER.
		assertEquals("NATIVE_WITH_FALLBACK", answer(Activity.RESULT_OK,
				new Intent().putExtra(EXTRA_ACCESS_TOKEN, "tok").putExtra(EXTRA_PROFILE, PROFILE)));
		assertEquals(USER, results(1).get(0).toString());

		// The unforced second login reuses the stored token, so the same user data arrives and no
		// screen is started.
		send("___login___", "{behaviour:1}");
		assertEquals(USER, results(2).get(1).toString());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void forcedLoginShowsTheScreenInTheAskedBehaviourAndCancelIsReported() throws Exception {
		game = Game.start().get();
		AccessToken.setCurrentAccessToken(new AccessToken("tok", new JSONObject(PROFILE)));
		String behaviours = "";
		// Behaviours 1, 2, 1, 0 show as NATIVE_WITH_FALLBACK, WEB_ONLY, NATIVE_WITH_FALLBACK,
		// WEB_ONLY, and a forced login shows the screen even with a current token; every cancel
		// comes back with code 0.
		for (int behaviour : new int[] {1, 2, 1, 0}) {
			send("___login___", "{forced:true,behaviour:" + behaviour + "}");
			behaviours += answer(Activity.RESULT_CANCELED, null) + " ";
		}
		assertEquals("NATIVE_WITH_FALLBACK WEB_ONLY NATIVE_WITH_FALLBACK WEB_ONLY ", behaviours);
		for (JSONObject result : results(4)) {
			assertEquals("{\"error\":\"Cancelled by user\",\"code\":0}", result.toString());
		}
	}

	@Test
	public void loginErrorMissingBehaviourAndStaleToken() throws Exception {
		game = Game.start().get();
		send("___login___", "{behaviour:0}");
		// RESULT_FIRST_USER with an error extra is reported as that text, together with a code.
		answer(Activity.RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, "net down"));
		JSONObject error = results(1).get(0);
		assertEquals("net down", error.getString("error"));
		assertTrue(error.has("code"));

		// A forced login without a behaviour starts no screen and warns the native side once.
		send("___login___", "{forced:true}");
		assertEquals(1, Game.sent("sendGameAnalyticsWarningForFacebook").size());
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		// not forced, a token /me rejects: dropped, full login
		AccessToken.setCurrentAccessToken(new AccessToken("stale", null));
		send("___login___", "{behaviour:0}");
		// The module checks the token asynchronously, so the test waits for the screen, which
		// behaviour 0 opens as WEB_ONLY.
		Game.await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		assertEquals("WEB_ONLY", answer(Activity.RESULT_CANCELED, null));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void loginStatusCarriesTheTokenOnlyWhileLoggedIn() throws Exception {
		Game.start();
		send("___checkLoginStatus___", "{}");
		AccessToken.setCurrentAccessToken(new AccessToken("tok", null));
		send("___checkLoginStatus___", "{}");
		AccessToken.setCurrentAccessToken(new AccessToken("old", null, 1));
		send("___checkLoginStatus___", "{}");
		// No token gives {}, a current token gives its string, and the token made with the extra
		// argument 1 gives {} again, so it counts as not logged in.
		assertEquals("[{}, {\"accessToken\":\"tok\"}, {}]", Game.sent("onLoginStatusResult").toString());
	}

	@Test
	public void resumeSessionSendsTheUserDataAndAFailedMeClearsTheToken() throws Exception {
		Game.start();
		AccessToken.setCurrentAccessToken(new AccessToken("tok", new JSONObject(PROFILE)));
		// Called directly, not through the bridge; a token with a profile gives USER.
		ModuleFacebook.resumeSession();
		assertEquals(USER, results(1).get(0).toString());

		AccessToken.setCurrentAccessToken(new AccessToken("unknown", null));
		ModuleFacebook.resumeSession();
		// An unknown token's failure reaches the native side with code 190, and the token is
		// cleared.
		assertEquals(190, results(2).get(1).getInt("code"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void logoutEndsTheSessionAndSaysSoOnlyWhileLoggedIn() throws Exception {
		Game.start();
		// Logout without a token sends nothing; with one it clears the token and sends exactly one
		// result.
		send("___logout___", "{}");
		assertTrue(Game.sent("onLogoutResult").isEmpty());
		AccessToken.setCurrentAccessToken(new AccessToken("tok", null));
		send("___logout___", "{}");
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(1, Game.sent("onLogoutResult").size());
	}

	@Test
	public void messengerInstallStatusFollowsTheOrcaPackage() throws Exception {
		game = Game.start().get();
		send("___FBMessengerInstallStatus___", "{}");
		// The status turns true only once a package named com.facebook.orca is installed on the
		// shadow package manager.
		PackageInfo orca = new PackageInfo();
		orca.packageName = "com.facebook.orca";
		shadowOf(game.getPackageManager()).installPackage(orca);
		send("___FBMessengerInstallStatus___", "{}");
		assertEquals("[{\"FBMessengerInstallStatus\":false}, {\"FBMessengerInstallStatus\":true}]",
				Game.sent("onFBMessengerInstallStatusResult").toString());
	}

	@Test
	public void appEventsAreLoggedAsBuiltAndAnUnknownCurrencyLogsNoPurchase() throws Exception {
		Game.start();
		send("___logCustomEvent___", "{event_name:won,event_value:'2.5',event_params:{mode:hard}}");
		send("___logAchievementUnlocked___", "{description:boss}");
		send("___logAddToCart___", "{currency:EUR,amount:9.99,content_id:sword}");
		send("___logCompleteRegistration___", "{registration_method:mail}");
		send("___logContentView___", "{currency:EUR,amount:4.5,content_id:shield}");
		send("___logInitiatedCheckout___", "{currency:EUR,amount:3.5,content_id:bow}");
		send("___logLevelAchieved___", "{level:5}");
		send("___logPurchase___", "{currency:USD,amount:9.99,content_id:gems}");
		send("___logRate___", "{content_id:app,max_rating_value:'5'}");
		// With currency XYZ no purchase is logged, so ten messages give nine events; since both
		// purchases share one name, only the USD check at the end shows that no second purchase
		// was logged.
		send("___logPurchase___", "{currency:XYZ,amount:1,content_id:gems}");
		Game.await(() -> Game.logged("AppEventsLogger").size() >= 9);
		for (String line : Game.logged("AppEventsLogger")) {
			// Each line is a prefix, a space, then the event as JSON.
			JSONObject event = new JSONObject(line.substring(line.indexOf(' ') + 1));
			events.put(event.getString("name"), event);
		}
		assertEquals(9, events.size());
		check("won", 2.5, "mode", "hard");
		check("fb_mobile_achievement_unlocked", 1, "fb_description", "boss");
		check("fb_mobile_add_to_cart", 9.99, "fb_currency", "EUR", "fb_content_id", "sword", "fb_content_type", "product");
		check("fb_mobile_complete_registration", 1, "fb_registration_method", "mail");
		check("fb_mobile_content_view", 4.5, "fb_currency", "EUR", "fb_content_id", "shield");
		check("fb_mobile_initiated_checkout", 3.5, "fb_content_id", "bow", "fb_num_items", "1", "fb_payment_info_available", "true");
		// The level is part of the event name, so level 5 gives fb_mobile_level_achieved_5; events
		// sent without an amount have value 1.
		check("fb_mobile_level_achieved_5", 1, "fb_level", "5");
		check("fb_mobile_purchase", 9.99, "fb_currency", "USD", "fb_content_id", "gems");
		check("fb_mobile_rate", 1, "fb_content_id", "app", "fb_max_rating_value", "5");
		assertEquals("USD", events.get("fb_mobile_purchase").getString("currency"));
	}

	void check(String name, double value, String... params) throws Exception {
		JSONObject event = events.get(name);
		// Values are compared within 1e-9; params come as name, value pairs, so an odd count runs
		// past the array's end.
		assertEquals(name, value, event.getDouble("value"), 1e-9);
		for (int i = 0; i < params.length; i += 2) {
			assertEquals(name, params[i + 1], event.getJSONObject("params").getString(params[i]));
		}
	}
}
