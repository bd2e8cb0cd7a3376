/*
 * Runs MainActivity under Robolectric and checks the host glue around the engine. Tracking calls
 * must arrive in the recording AppsFlyerLib with their values and the customer user id. An
 * uncaught exception must be written to a crash- file in the files directory and then reach the
 * handler that was installed before launch. The notice dialog must show its title, its message and
 * an OK button that closes it. Activity results must reach the Facebook and billing callbacks, and
 * destroying an activity must leave its pending ongoing-purchase check unanswered.
 */
package com.zenranex.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookActivity;
import com.zenranex.engine.Engine;
import com.zenranex.engine.ShadowZenranexSDK;
import com.zenranex.sdk.AppsFlyer;
import com.zenranex.sdk.ZenranexSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
	@Test
	public void trackingEventsReachAppsFlyerWithTheirValuesAndUser() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Clearing after setup drops any events left by the launch or by earlier tests, so index 0
		// below is this test's purchase.
		AppsFlyerLib.EVENTS.clear();
		// Set before any event, so every event recorded below carries player-77, as the purchase
		// check shows.
		AppsFlyer.afSetCustomerUserId("player-77");
		AppsFlyer.afCheckUserPurchase("4.99", "gems_550");
		AppsFlyer.afCheckUserRegistration("facebook");
		AppsFlyer.afCheckUserLogin();
		AppsFlyer.afCustomEvent("level_up", "level", "12");

		// Four events for five calls: the user-id setter records no event, only the id that later
		// events carry.
		assertEquals(4, AppsFlyerLib.EVENTS.size());
		Map<String, Object> purchase = AppsFlyerLib.EVENTS.get(0);
		assertEquals("af_purchase", purchase.get("eventName"));
		assertEquals("player-77", purchase.get("customerUserId"));
		Map<?, ?> values = (Map<?, ?>) purchase.get("values");
		assertEquals("4.99", values.get("af_revenue"));
		assertEquals("gems_550", values.get("af_content_id"));
		// The caller passes no currency, so the purchase event is expected to add USD on its own.
		assertEquals("USD", values.get("af_currency"));
		assertEquals("facebook", ((Map<?, ?>) AppsFlyerLib.EVENTS.get(1).get("values")).get("af_registration_method"));
		assertEquals("af_login", AppsFlyerLib.EVENTS.get(2).get("eventName"));
		assertEquals("12", ((Map<?, ?>) AppsFlyerLib.EVENTS.get(3).get("values")).get("level"));
	}

	@Test
	public void uncaughtExceptionIsWrittenDownThenHandedOn() throws Exception {
		// The default handler is static JVM state, so it is kept here and put back in finally for
		// the tests that follow.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array gives the lambda somewhere to store the throwable it receives.
		final Throwable[] handedOn = new Throwable[1];
		// Installed before the launch, so any handler the app installs can pass crashes on to this
		// one; assertSame below proves the very same object arrives.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
		try {
			MainActivity activity = Engine.launchAndInit();
			RuntimeException crash = new IllegalStateException("castle-crash-31");
			Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			// The default handler runs on the dying thread before it ends, so join also waits for
			// the handler and the crash file.
			thread.join();

			assertSame(crash, handedOn[0]);
			File[] logs = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
			// Exactly one file whose name starts with crash- must exist, and its text must contain
			// the exception message.
			assertEquals(1, logs.length);
			assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("castle-crash-31"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void noticeShowsTitleTextAndAnOkButtonThatCloses() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ZenranexSDK.showDialog("Notice", "Maintenance at 02:00");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Maintenance at 02:00", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test ends only once the dialog stops showing after the OK click.
		Engine.await(() -> !dialog.isShowing());
	}

	@Test
	public void resultsReachFacebookAndBillingAndDestroyDisposesBilling() throws Exception {
		MainActivity activity = Engine.launchAndInit();
		// The Facebook screen started by login is played with RESULT_OK and user id fb-9002, and a
		// loginCb with status 1 must follow.
		ZenranexSDK.login(3);
		Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "fb-9002"));
		Engine.awaitCallback("loginCb(1, ");
		ZenranexSDK.pay(0, "gems_100", "{}");
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		Engine.awaitCallback("payCb(0, ");

		// A second activity starts an ongoing-purchase check and is destroyed at once; the sleep
		// and the await give any late answer time to arrive before the check that none came.
		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		ZenranexSDK.checkOngoingPurchases("gems_100");
		other.pause().stop().destroy();
		Thread.sleep(300);
		Engine.await(() -> true);
		assertFalse("billing disposed: no answer", ShadowZenranexSDK.CALLBACKS.stream().anyMatch(c -> c.startsWith("onGoingCb")));
	}
}
