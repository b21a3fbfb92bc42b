/*
 * Exercises the in-app purchase handler only through the messages the game sends it, with the
 * billing library replaced by a local store whose products, next purchase and owned purchases are
 * static and so shared by every test. Each test starts a fresh activity, configures it with the
 * public half of an RSA key pair made for that test, and initializes the handler. Purchases are
 * signed with the private half, or signed over altered text so that verification fails. Assertions
 * read the messages sent back by name, and the store's owned list shows whether the handler
 * consumed a purchase.
 */
package com.obvara.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvara.Game;
import com.obvara.common.ModuleCommon;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseHandlerTest {
	private KeyPair keys;
	private ActivityController<ModuleCommon> game;

	@Before
	public void startGame() throws Exception {
		// Owned purchases outlive a test in the stand-in store: consume those other tests left.
		BillingClient store = BillingClient.newBuilder(null).build();
		for (Purchase p : BillingClient.getOwnedPurchases()) {
			store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), (r, t) -> {});
		}
		// With no next purchase set, any billing flow ends cancelled until a test sets one.
		BillingClient.setNextPurchase(null);
		// Gems carries full pricing; coins has only an id, so a lookup of coins alone answers
		// without gems.
		BillingClient.setStoreProducts(List.of(new SkuDetails("{productId:gems,title:Gems,description:'100 gems',"
				+ "price:'€1.99',price_currency_code:EUR,price_amount_micros:1990000}"), new SkuDetails("{productId:coins}")));
		// A new pair for each test; open hands its public part, X.509-encoded and then Base64, to
		// the game configuration.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		open();
	}

	/**
	 * Called again in the middle of a test to model a restart: a new activity and a new handler,
	 * while the store's static state stays as it was.
	 */
	private void open() throws Exception {
		game = Game.start();
		Game.configure(new JSONObject().put("Base64EncodedPublicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
		InAppPurchaseHandler.initialize();
	}

	/**
	 * Builds a gems purchase whose token is "t" plus the order, so order GPA.3 gives token tGPA.3.
	 */
	private Purchase purchase(String order, boolean goodSignature) throws Exception {
		String json = new JSONObject().put("productId", "gems").put("orderId", order).put("purchaseToken", "t" + order).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		// A bad signature covers the JSON plus a trailing space, so it never matches the JSON the
		// purchase carries.
		signer.update((goodSignature ? json : json + " ").getBytes("UTF-8"));
		return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
	}

	/**
	 * Only the first key and value are sent and any later pair is ignored; with no pair the params
	 * are an empty object.
	 */
	private static void send(String method, Object... keyValue) throws Exception {
		Game.send("ndk-receiver-iap-module", method, keyValue.length == 0 ? new JSONObject() : new JSONObject().put((String) keyValue[0], keyValue[1]));
	}

	/** The one message of that name, holding these values. */
	private static JSONObject only(String method, String... keyValues) throws Exception {
		List<JSONObject> sent = Game.sent(method);
		assertEquals(method, 1, sent.size());
		JSONObject params = sent.get(0);
		// Keys and expected values alternate; an odd count leaves a key without a value and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			assertEquals(keyValues[i + 1], params.getString(keyValues[i]));
		}
		return params;
	}

	@Test
	public void storeProductsAreSentThenOwnedPurchasesQueried() throws Exception {
		// "unknown" is asked for but is not in the store, so only gems comes back.
		send("___initIAP___", "products", new JSONArray().put("gems").put("unknown"));

		JSONArray products = only("onProductRequestSuccess").getJSONArray("products");
		assertEquals(1, products.length());
		JSONObject gems = products.getJSONObject(0);
		// Seven fields, one of them currencySymbol, which is expected empty, as the "||" in the
		// joined string shows.
		assertEquals(7, gems.length());
		assertEquals("Gems|100 gems|gems|1.99|EUR||€1.99", String.join("|", gems.getString("title"), gems.getString("description"),
				gems.getString("productIdentifier"), gems.getString("price"), gems.getString("currencyCode"),
				gems.getString("currencySymbol"), gems.getString("priceStr")));
		// Nothing is owned, so the owned-purchase query that follows the product answer reports
		// failure.
		only("onQueryPurchaseFailed", "message", "No pending purchase");
	}

	@Test
	public void unpaidFlowIsCanceledAndPaidOneReportedAndConsumed() throws Exception {
		// No purchase is set, so the store cancels the flow and the handler must report onCanceled
		// with message "skip".
		send("___initIAP___", "products", new JSONArray().put("gems"));
		send("___purchaseProduct___", "productID", "gems");
		only("onCanceled", "purchasedID", "gems", "message", "skip");

		Purchase paid = purchase("GPA.1", true);
		BillingClient.setNextPurchase(paid);
		send("___purchaseProduct___", "productID", "gems");

		JSONObject receipt = only("onSuccess", "purchasedID", "gems").getJSONObject("receiptInfo");
		assertEquals("google_play", receipt.getString("store"));
		// The receipt field is the original JSON in Base64, read with the MIME decoder so line
		// breaks would not matter, while dataReceipt holds the same JSON as plain text.
		assertEquals(paid.getOriginalJson(), new String(Base64.getMimeDecoder().decode(receipt.getString("receipt")), "UTF-8"));
		assertEquals(paid.getOriginalJson(), receipt.getString("dataReceipt"));
		assertEquals(paid.getSignature(), receipt.getString("signature"));
		// The owned list is empty only if the handler consumed the verified purchase.
		assertTrue(BillingClient.getOwnedPurchases().isEmpty());
	}

	@Test
	public void pendingPurchasesAreHandledAndNoneIsReported() throws Exception {
		// Bought while the game was not listening: owned, never handled.
		BillingClient.setNextPurchase(purchase("GPA.2", true));
		// A separate client with a listener that does nothing completes the flow, so the purchase
		// becomes owned without the handler hearing of it.
		BillingClient.newBuilder(null).setListener((r, p) -> {}).build().launchBillingFlow(null, null);

		send("___queryPendingPurchases___");
		only("onSuccess", "purchasedID", "gems");
		assertTrue(BillingClient.getOwnedPurchases().isEmpty());
		assertTrue(Game.sent("onQueryPurchaseFailed").isEmpty());

		// The first query consumed the purchase, so a second one finds nothing.
		send("___queryPendingPurchases___");
		only("onQueryPurchaseFailed", "message", "No pending purchase");
	}

	@Test
	public void destroyEndsTheBillingConnection() throws Exception {
		send("___queryPendingPurchases___");
		// The client is private, so reflection reads mBillingClient from the instance held in
		// mHandler.
		Field field = InAppPurchaseHandler.class.getDeclaredField("mBillingClient");
		field.setAccessible(true);
		BillingClient client = (BillingClient) field.get(InAppPurchaseHandler.mHandler);
		assertTrue(client.isReady());

		game.pause().stop().destroy();
		assertFalse(client.isReady());
	}

	@Test
	public void badSignatureFailsUnconsumedAndReportedOrderFailsEvenAfterRestart() throws Exception {
		send("___initIAP___", "products", new JSONArray().put("gems"));
		// A bad signature must be reported as an error and the purchase left owned, unconsumed.
		BillingClient.setNextPurchase(purchase("GPA.3", false));
		send("___purchaseProduct___", "productID", "gems");
		only("onFailure", "purchasedID", "gems", "message", "error");
		assertTrue(Game.sent("onSuccess").isEmpty());
		assertEquals(1, BillingClient.getOwnedPurchases().size());

		BillingClient.setNextPurchase(purchase("GPA.4", true));
		send("___purchaseProduct___", "productID", "gems");
		// Restart: GPA.3 is still owned, so the query after this init retries it and fails it
		// again.
		open();
		send("___initIAP___", "products", new JSONArray().put("gems"));
		// The same order GPA.4 again must not succeed a second time, even though the handler was
		// rebuilt.
		BillingClient.setNextPurchase(purchase("GPA.4", true));
		send("___purchaseProduct___", "productID", "gems");

		// The query after the restart retries the bad purchase: a second "error".
		assertEquals(1, Game.sent("onSuccess").size());
		List<JSONObject> failures = Game.sent("onFailure");
		// Three failures: GPA.3 at purchase, GPA.3 in the query after the restart, and the
		// repeated GPA.4.
		assertEquals(3, failures.size());
		assertEquals("error", failures.get(1).getString("message"));
		assertEquals("gems already done", failures.get(2).getString("purchasedID") + " " + failures.get(2).getString("message"));
		// Only tGPA.3 is left, so both GPA.4 copies were consumed, including the repeat that was
		// reported as already done.
		assertEquals("tGPA.3", BillingClient.getOwnedPurchases().get(0).getPurchaseToken());
		assertEquals(1, BillingClient.getOwnedPurchases().size());
	}

	@Test
	public void productsNotReturnedFailAndEmptyAnswerSendsNothing() throws Exception {
		send("___initIAP___", "products", new JSONArray().put("missing"));
		// The lookup finds nothing, and nothing may be logged under AndroidNDKHelper.
		assertTrue(Game.logged("AndroidNDKHelper").isEmpty());
		send("___purchaseProduct___", "productID", "missing");
		only("onFailure", "purchasedID", "missing", "message", "error");

		// Gems was never returned by a lookup in this test, so buying it fails too and is not
		// reported as cancelled.
		send("___initIAP___", "products", new JSONArray().put("coins"));
		send("___purchaseProduct___", "productID", "gems");
		assertEquals(2, Game.sent("onFailure").size());
		assertEquals("gems", Game.sent("onFailure").get(1).getString("purchasedID"));
		assertTrue(Game.sent("onCanceled").isEmpty());
	}
}
