/*
 * Tests the analytics module the way the native side uses it: each test starts the game, sends the
 * configuration and bridge messages, then checks what reached AppsFlyer, Firebase, Crashlytics,
 * DeltaDNA and the native side. A local HTTP server on a free port serves as the engage endpoint;
 * it keeps every request body and answers with the current answer field. A collect URL of "-"
 * keeps DeltaDNA off, while the server's URL turns it on. Events and SDK calls are read back from
 * their log tags, and AppsFlyer's calls from its own record.
 */
package com.obvara.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appsflyer.Foreground;
import com.dralatec.traceback.decoding.*;
import com.obvara.Game;
import com.obvara.common.*;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleAnalyticsTest {
	/**
	 * ANSWERED is what the native side must get once the server's default answer is passed on. In
	 * PURCHASE, priceString 4.99 in USD must be recorded as 499, the amount in cents.
	 */
	static final String ANSWERED = "{decisionPoint:'offer',params:{gift:'gold'}}",
			PURCHASE = "{transactionName:'gems',transactionParams:{store:'play'},productsSpent:{currencyCode:'USD',"
					+ "priceString:'4.99',purchasedID:'gems_100',receiptInfo:{dataReceipt:'rcpt',signature:'sig'}}}";
	HttpServer server;
	/**
	 * id holds the install identifier, read after start so expected events can name the user.
	 */
	String url, id;
	/**
	 * Written on the server's thread and read by the test thread, hence a thread-safe list.
	 */
	List<String> asked = new CopyOnWriteArrayList<>();
	/**
	 * volatile because the server thread reads it for each request while a test may swap it
	 * between requests.
	 */
	volatile String answer = "{parameters:{gift:'gold'},eventParams:{responseDecisionpointName:'offer'}}";

	@Before
	public void serveEngage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same handling: the body is kept, then the current answer is sent
		// with status 200 and its exact length.
		server.createContext("/", x -> {
			asked.add(new String(x.getRequestBody().readAllBytes()));
			byte[] b = answer.getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/engage";
	}

	@After
	public void stopEngage() {
		server.stop(0);
	}

	/** The game started and configured, initializeDeltaDNA called (collectUrl "-": DeltaDNA off). */
	ActivityController<ModuleCommon> start(String collectUrl) throws Exception {
		ActivityController<ModuleCommon> game = Game.start();
		// All keys the analytics module reads go in one message, since each configure replaces the
		// whole configuration.
		Game.configure(new JSONObject().put("APPFLYER_KEY", "afKey").put("DRALATEC_APP_KEY", "drKey")
				.put("Base64EncodedPublicKey", "pubKey").put("DELTADNA_ENVIRONMENT_KEY", "env")
				.put("DELTADNA_COLLECT_URL", collectUrl).put("DELTADNA_ENGAGE_URL", url));
		// Called after configure, so DeltaDNA sees the collect URL that decides whether it starts.
		ModuleAnalytics.initializeDeltaDNA();
		id = CommonModuleUtils.getUniqueIdentifier();
		return game;
	}

	/** A message from the native side: analytics methods start with '_', the engage manager's don't. */
	static void send(String method, String params) throws Exception {
		Game.send(method.startsWith("_") ? "ndk-receiver-analytics-module" : "ENGAGE_MANAGER_NDK_GROUP", method, new JSONObject(params));
	}

	/** AppsFlyer's own record of the calls made to it (kept for its remote debugging), then cleared. */
	static String appsFlyerCalls() throws Exception {
		// The class and its accessor are looked up by name at run time, so they must match the
		// AppsFlyer library on the test class path.
		Class<?> c = Class.forName("com.appsflyer.internal.ae");
		Object recorder = c.getMethod("\u0131").invoke(null);
		String calls = "";
		for (Field f : c.getDeclaredFields()) {
			// Every JSONArray field is read and then replaced with an empty one under the
			// recorder's lock, so later calls start a fresh record; backslashes are dropped so
			// escaped quotes in arguments compare as plain text.
			if (f.getType() == JSONArray.class) {
				f.setAccessible(true);
				synchronized (recorder) {
					calls = f.get(recorder).toString().replace("\\", "");
					f.set(recorder, new JSONArray());
				}
			}
		}
		return calls;
	}

	/**
	 * Turns JSON into nested sorted maps so equality ignores key order; arrays become maps keyed
	 * "0", "1" and so on, so array order still counts. Example: {b:1,a:[2]} becomes {a={0=2},
	 * b=1}.
	 */
	static Object canon(Object o) throws JSONException {
		Map<String, Object> map = new TreeMap<>();
		if (o instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) o).length(); i++) map.put("" + i, canon(((JSONArray) o).get(i)));
		else if (o instanceof JSONObject)
			for (Iterator<String> k = ((JSONObject) o).keys(); k.hasNext();) {
				String key = k.next();
				map.put(key, canon(((JSONObject) o).get(key)));
			}
		else
			return o;
		return map;
	}

	/** The one event DeltaDNA recorded. */
	static String recorded() {
		// Exactly one event is required, so a test that records a second event fails here.
		List<String> events = Game.logged("DDNA-collect");
		assertEquals(1, events.size());
		return events.get(0);
	}

	/** The same JSON in any key order; actual may have text before it. */
	static void assertJson(String expected, Object actual) throws JSONException {
		String text = actual.toString();
		// Text before the first brace, such as a log prefix, is dropped; text with no brace gives
		// -1 and substring throws.
		assertEquals(canon(new JSONObject(expected)), canon(new JSONObject(text.substring(text.indexOf('{')))));
	}

	/**
	 * Initializing analytics must start both SDKs with the configured keys and the install id as
	 * user.
	 */
	@Test
	public void analyticsStartsTracebackAndAppsFlyer() throws Exception {
		start("-");
		// The listener and the earlier AppsFlyer record are reset, so only calls made by
		// initializeAnalytics are read.
		Foreground.listener = null;
		appsFlyerCalls();
		ModuleAnalytics.initializeAnalytics();
		assertEquals(List.of("initialized appKey=drKey testMode=false collectAdvertisingId=true userId=" + id, "tags [Android]"),
				Game.logged("DralatecTraceback"));
		String calls = appsFlyerCalls();
		// contains is used because other calls may be recorded in between; each expected call must
		// appear with its arguments.
		for (String call : new String[] {"init conversionDataListener, afKey", "setCustomerUserId " + id, "startTracking"})
			assertTrue(calls, calls.contains("[public_api_call] " + call));
	}

	@Test
	public void customEventReachesAppsFlyerAndFirebase() throws Exception {
		start("-");
		// Earlier AppsFlyer calls are thrown away so only the event's calls are checked.
		appsFlyerCalls();
		send("___postCustomEvent___", "{eventName:'level_done',eventParams:{level:3}}");
		String calls = appsFlyerCalls();
		// The integer 3 reaches AppsFlyer as the string "3", and Firebase logs the name followed
		// by key=value.
		assertTrue(calls, calls.contains("[public_api_call] trackEvent {\"level\":\"3\"}, level_done"));
		assertEquals(List.of("level_done level=3"), Game.logged("FirebaseAnalytics"));
	}

	@Test
	public void appsFlyerPurchaseIsValidatedWithTheKey() throws Exception {
		start("-");
		appsFlyerCalls();
		// receipt_info is a JSON string, not an object; its dataReceipt and signature reach
		// AppsFlyer with the configured key pubKey, amount 1.99 and currency EUR, and the first
		// argument is empty.
		send("___postAppsFlyerPurchaseEvent___",
				"{receipt_info:'{\"signature\":\"sig\",\"dataReceipt\":\"data\"}',amount:'1.99',currency:'EUR'}");
		String calls = appsFlyerCalls();
		assertTrue(calls, calls.contains("[public_api_call] registerValidatorListener"));
		assertTrue(calls, calls.contains("[public_api_call] validateAndTrackInAppPurchase , EUR, 1.99, data, sig, pubKey"));
	}

	@Test
	public void crashlyticsGetsKeyLogAndNonFatal() throws Exception {
		start("-");
		// These method names start with four underscores; the helper still routes them to the
		// analytics receiver because they start with '_'.
		send("____setCrashlyticsCustomKey___", "{key:'stage',value:'boss'}");
		send("____postCrashlyticsCustomLog___", "{message:'entered boss'}");
		send("____postNonFatalError___", "{message:'bad save'}");
		// Only the first two lines are compared; the third carries the non-fatal error as a
		// throwable whose message is the text sent.
		assertEquals(List.of("key stage=boss", "log entered boss"), Game.logged("FirebaseCrashlytics").subList(0, 2));
		assertEquals("bad save", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(2).throwable.getMessage());
	}

	@Test
	public void trimMemoryIsReported() throws Exception {
		// Level 15 must come back unchanged in the Crashlytics key, the log line and the native
		// side's memory warning.
		start("-").get().onTrimMemory(15);
		assertEquals(List.of("key onTrimMemoryLastLevel=15", "log onTrimMemory LEVEL = 15"), Game.logged("FirebaseCrashlytics"));
		assertJson("{trimMemoryLevel:15}", Game.sent("onReceiveMemoryWarning").get(0));
	}

	@Test
	public void deltaDnaStartsAndStopsWithTheGame() throws Exception {
		var game = start(url);
		// With a real collect URL, start-up logs initialise with the engage URL and the user, then
		// startSdk; taking the game down adds stopSdk as the third line.
		assertEquals(List.of("initialise, engage URL " + url + ", user " + id, "startSdk"), Game.logged("DDNA-standin"));
		game.pause().stop().destroy();
		assertEquals("stopSdk", Game.logged("DDNA-standin").get(2));
	}

	@Test
	public void deltaDnaEventIsRecordedAndEngaged() throws Exception {
		start(url);
		// shouldEngageEvent is taken out of the recorded params and triggers an engage call
		// instead; rewardProducts is rebuilt as a reward named after the event, with each product
		// wrapped as virtualCurrency inside virtualCurrencies.
		send("____postDeltaDNAEvent___", "{eventName:'quest',eventParams:{level:3,shouldEngageEvent:true},"
				+ "rewardProducts:[{virtualCurrencyName:'gems',virtualCurrencyType:'PREMIUM',virtualCurrencyAmount:5}]}");
		assertJson("{eventName:'quest',userID:'" + id + "',eventParams:{level:3,reward:{rewardName:'quest',rewardProducts:"
				+ "{virtualCurrencies:[{virtualCurrency:{virtualCurrencyName:'gems',virtualCurrencyType:'PREMIUM',virtualCurrencyAmount:5}}]}}}}",
				recorded());
		// The engage request uses the event's own name as its decision point, and the answer's
		// parameters come back as handleEventTriggeredResponse with eventTrigger quest.
		assertEquals("quest", new JSONObject(asked.get(0)).getString("decisionPoint"));
		assertJson("{eventTrigger:'quest',params:{gift:'gold'}}", Game.sent("handleEventTriggeredResponse").get(0));
	}

	@Test
	public void deltaDnaTransactionIsRecorded() throws Exception {
		start(url);
		send("____postDeltaDNATransactionEvent___", PURCHASE);
		// Traced from PURCHASE: purchasedID becomes productID, currencyCode becomes
		// realCurrencyType, priceString 4.99 becomes 499, and dataReceipt and signature become the
		// receipt and its signature; productsReceived is filled with NO_ITEM, NO_TYPE and amount
		// 1.
		assertJson("{eventName:'transaction',userID:'" + id + "',eventParams:{transactionName:'gems',transactionType:'PURCHASE',"
				+ "productsReceived:{items:[{item:{itemName:'NO_ITEM',itemType:'NO_TYPE',itemAmount:1}}]},productsSpent:{realCurrency:"
				+ "{realCurrencyType:'USD',realCurrencyAmount:499}},transactionReceipt:'rcpt',productID:'gems_100',"
				+ "transactionServer:'GOOGLE',transactionReceiptSignature:'sig',store:'play'}}", recorded());
	}

	@Test
	public void decisionPointAnswersReachTheNativeSide() throws Exception {
		start(url);
		String answered = answer;
		// The first answer has no eventParams, so nothing may reach the native side from it.
		answer = "{parameters:{gift:'gold'}}";
		send("engageDecisionPoint", "{decisionPoint:'shop'}");
		// The wait makes the server answer the first request before the default answer is put back
		// for the second.
		Game.await(() -> asked.size() == 1);
		answer = answered;
		send("engageDecisionPoint", "{decisionPoint:'shop'}");
		Game.await(() -> !Game.sent("handleEngageResponse").isEmpty());
		// The request carries the decision point, the user and an empty parameters object when the
		// native side sent none.
		assertJson("{decisionPoint:'shop',userID:'" + id + "',parameters:{}}", asked.get(1));
		// Only the second answer, which names its decision point, reaches the native side, so
		// exactly one response arrives.
		assertEquals(1, Game.sent("handleEngageResponse").size());
		assertJson(ANSWERED, Game.sent("handleEngageResponse").get(0));
	}

	@Test
	public void notificationDeepLinkWaitsThenEngages() throws Exception {
		var activity = start(url).get();
		// Opening a notification with promo_id p7 must not engage by itself: after idling and a
		// pause, the server has still had no request.
		activity.sendBroadcast(new Intent("com.deltadna.android.sdk.notifications.NOTIFICATION_OPENED")
				.setClass(activity, DDNANotificationsManager.class).putExtra("promo_id", "p7"));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(asked.isEmpty());
		// processCachedNotifications releases the held notification as an engage call at
		// notificationDeeplink, with the push's extras as its parameters.
		send("processCachedNotifications", "{}");
		Game.await(() -> !Game.sent("handleEngageResponse").isEmpty());
		assertJson("{decisionPoint:'notificationDeeplink',userID:'" + id + "',parameters:{promo_id:'p7'}}", asked.get(0));
		assertJson(ANSWERED, Game.sent("handleEngageResponse").get(0));
	}

	@Test
	public void adProvidersNameTheirSdkClasses() {
		// Each provider must name the exact SDK class it targets, checked by identity.
		assertSame(io.presage.Presage.class, new PresageProvider().getTargetClass());
		assertSame(com.smaato.sdk.core.SmaatoSdk.class, new Providers.SmaatoSdkProvider().getTargetClass());
		assertSame(com.smaato.soma.bannerutilities.constant.Values.class, new Providers.SmaatoValuesProvider().getTargetClass());
	}

	@Test
	public void deltaDnaStaysOffWhenASettingIsADash() throws Exception {
		// With collect URL "-", events, a transaction, an engage call and the whole lifecycle may
		// leave only DDNA's two lines, and nothing reaches the native side or the DeltaDNA SDK.
		var game = start("-");
		send("____postDeltaDNAEvent___", "{eventName:'quest'}");
		send("____postDeltaDNATransactionEvent___", PURCHASE);
		send("engageDecisionPoint", "{decisionPoint:'shop'}");
		game.pause().stop().destroy();
		assertEquals(List.of("is DDNA enabled = false", "stop"), Game.logged("DDNA"));
		assertEquals(List.of(), Game.logged("AndroidNDKHelper"));
		assertEquals(List.of(), Game.logged("DDNA-standin"));
	}

	@Test
	public void deltaDnaEngagesOnlyWhenAskedAndDropsBadInput() throws Exception {
		start(url);
		// shouldEngageEvent false records without engaging; a reward product without
		// virtualCurrencyAmount drops the whole event; priceString free gives no amount, so that
		// transaction is dropped too, which leaves the plain event as the only one recorded.
		send("____postDeltaDNAEvent___", "{eventName:'plain',eventParams:{level:3,shouldEngageEvent:false}}");
		send("____postDeltaDNAEvent___", "{eventName:'bad',rewardProducts:[{virtualCurrencyName:'gems',virtualCurrencyType:'PREMIUM'}]}");
		send("____postDeltaDNATransactionEvent___", PURCHASE.replace("4.99", "free"));
		assertJson("{eventName:'plain',userID:'" + id + "',eventParams:{level:3}}", recorded());
		assertTrue(asked.isEmpty());
		assertTrue(Game.sent("handleEventTriggeredResponse").isEmpty());
	}
}
