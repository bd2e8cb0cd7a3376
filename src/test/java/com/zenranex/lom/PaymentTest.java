/*
 * Drives the in-app purchase flow through ZenranexSDK and JoySdk under Robolectric, with a user
 * logged in by setUp. A pay call opens the purchase screen. IabHelper.markPaid and
 * Engine.answerScreen then play the store's answer, and the engine callback string is checked. The
 * tests cover a verified purchase that leaves no TransDbHelper rows, unpaid and unknown SKUs, a
 * logged-out token that gets both receipt and order refused, recovery of owned unconsumed
 * purchases, the SKU price catalog, and the one-row-per-SKU store.
 */
package com.zenranex.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.pay.IabHelper;
import com.utils.FileUtils;
import com.zenranex.engine.Engine;
import com.zenranex.joy.JoySdk;
import com.zenranex.joy.TransDbHelper;
import com.zenranex.joy.TransInf;
import com.zenranex.sdk.ZenranexSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private static final String CP_INFO = "{\"role\":\"r-42\",\"server\":3}";
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Engine.launchAndInit();
		ZenranexSDK.login(1);
		// Every test here needs a logged-in user, so setUp waits for loginCb with status 1 before
		// any test body runs.
		Engine.awaitCallback("loginCb(1, ");
	}

	/** Pays for sku up to the open purchase screen, and gives the screen's intent. */
	private Intent openPurchaseScreen(String sku) {
		ZenranexSDK.pay(0, sku, CP_INFO);
		// The screen starts asynchronously, so the test waits for it. peek leaves the intent
		// queued, unlike getNext, which removes it.
		Engine.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void paidPurchaseIsConsumedVerifiedAndReported() {
		Intent screen = openPurchaseScreen("gems_100");
		assertEquals(IabHelper.ACTION_PURCHASE, screen.getAction());
		// The developerPayload extra carries the game order id, which must start with G and comes
		// back in payCb.
		String gameOrder = screen.getStringExtra("developerPayload");
		assertTrue(gameOrder.startsWith("G"));

		// Marking the SKU paid before the answer is all that separates this case from the unpaid
		// one below.
		IabHelper.markPaid("gems_100");
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		assertEquals("payCb(1, " + gameOrder + ", gems_100)", Engine.awaitCallback("payCb("));
		// Once the purchase is verified its row is removed, so the store must be empty.
		assertTrue("verified rows go", new TransDbHelper(activity).select().isEmpty());
	}

	@Test
	public void unpaidOrUnknownSkuFails() {
		String gameOrder = openPurchaseScreen("gems_550").getStringExtra("developerPayload");
		// Answered OK without markPaid, so the purchase fails but still reports its order id.
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		assertEquals("payCb(0, " + gameOrder + ", gems_550)", Engine.awaitCallback("payCb("));

		ZenranexSDK.pay(0, "no_such_sku", CP_INFO);
		// An unknown SKU fails before any order is made, so the order field is empty.
		assertEquals("payCb(0, , no_such_sku)", Engine.awaitCallback("payCb("));
	}

	@Test
	public void endedTokenRefusesTheOrderAndTheReceipt() {
		String saved = FileUtils.readUserConfig(activity);
		String gameOrder = openPurchaseScreen("gems_100").getStringExtra("developerPayload");
		// Logout empties the saved user config, and the test waits for that, so the receipt is
		// answered without a valid token.
		ZenranexSDK.logout();
		Engine.await(() -> FileUtils.readUserConfig(activity).isEmpty());
		IabHelper.markPaid("gems_100");
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		assertEquals("receipt refused", "payCb(0, " + gameOrder + ", gems_100)", Engine.awaitCallback("payCb("));

		// Restoring the saved config brings back the ended token; a G-prefixed order id is still
		// made, but the order is refused.
		FileUtils.writeUserConfig(activity, saved);
		ZenranexSDK.pay(0, "gems_550", CP_INFO);
		// Matches G followed by digits, for example payCb(0, G1234, gems_550).
		assertTrue("order refused", Engine.awaitCallback("payCb(").matches("payCb\\(0, G\\d+, gems_550\\)"));
	}

	@Test
	public void ownedUnconsumedPurchasesAreVerifiedAndHandedToTheEngine() {
		ZenranexSDK.checkOngoingPurchases("gems_550 month_card");
		// With nothing owned, the check answers with an empty quoted string.
		assertEquals("onGoingCb(\"\")", Engine.awaitCallback("onGoingCb("));

		openPurchaseScreen("gems_550");
		IabHelper.markPaid("gems_550");
		// getNext takes the gems_550 intent off the queue, so the next openPurchaseScreen waits
		// for the month_card screen instead of returning the old intent.
		shadowOf(activity).getNextStartedActivityForResult();
		openPurchaseScreen("month_card");
		IabHelper.markPaid("month_card");
		ZenranexSDK.checkOngoingPurchases("gems_550 month_card");
		// Both purchases were paid but never answered, so both are found as owned; each SKU is
		// followed by a space, which leaves a trailing space.
		assertEquals("onGoingCb(\"gems_550 month_card \")", Engine.awaitCallback("onGoingCb("));
		assertTrue(new TransDbHelper(activity).select().isEmpty());

		ZenranexSDK.checkOngoingPurchases("gems_550 month_card");
		// The first check consumed both purchases, so a repeat finds none.
		assertEquals("consumed: none left", "onGoingCb(\"\")", Engine.awaitCallback("onGoingCb("));
	}

	@Test
	public void skuCatalogListsKnownSkusAndEmptyOnFailure() throws Exception {
		final List<String> results = new ArrayList<String>();
		JoySdk.getInstance().init(activity, 1, (action, data) -> results.add(action + " " + data));
		// Init type 1 must answer 20 success before the catalog is queried.
		Engine.await(() -> results.contains("20 success"));

		JoySdk.getInstance().querySkuDetails(new ArrayList<String>(Arrays.asList("month_card", "unknown")));
		Engine.await(() -> results.size() == 2);
		// substring(3) drops the two-digit action code and its space, for example "11 " in "11
		// {\"skus\":[]}", which leaves the JSON.
		JSONArray skus = new JSONObject(results.get(1).substring(3)).getJSONArray("skus");
		// Only the known SKU is listed; "unknown" is left out.
		assertEquals(1, skus.length());
		JSONObject monthCard = skus.getJSONObject(0);
		assertEquals("month_card", monthCard.getString("sku"));
		assertEquals("$2.49", monthCard.getString("price"));
		// priceAmountMicros is expected to hold the plain amount 2.49, not a value in micros.
		assertEquals("2.49", monthCard.getString("priceAmountMicros"));
		assertEquals("USD", monthCard.getString("priceCurrencyCode"));

		JoySdk.getInstance().querySkuDetails(new ArrayList<String>(Arrays.asList("unknown")));
		Engine.await(() -> results.size() == 3);
		// A query with no known SKU still answers with action 11 and an empty skus array.
		assertEquals("11 {\"skus\":[]}", results.get(2));
	}

	@Test
	public void storeKeepsOneRowPerSkuAndAnEmptyOneWhenNone() {
		TransDbHelper db = new TransDbHelper(activity);
		TransInf first = new TransInf();
		first.sku = "gems_100";
		first.order = "P1";
		TransInf other = new TransInf();
		other.sku = "gems_550";
		other.order = "P2";
		db.insert(first);
		db.insert(other);
		// select with a TransInf finds the row stored for that SKU, here the one with order P1.
		assertEquals("P1", db.select(first).order);

		db.remove(first);
		// A removed SKU selects as a TransInf whose sku is the empty string, not as null.
		assertEquals("", db.select(first).sku);
		// select with no argument lists every remaining row, here only the gems_550 row.
		assertEquals(1, db.select().size());
		assertEquals("P2", db.select().get(0).order);
	}
}
