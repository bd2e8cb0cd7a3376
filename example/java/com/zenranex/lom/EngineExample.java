package com.zenranex.lom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.google.pay.IabHelper;
import com.utils.FileUtils;
import com.zenranex.engine.Engine;
import com.zenranex.sdk.ZenranexSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the engine against the launcher activity and prints each native callback
 * (lines "engine <- ..."). Run: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	@Test
	public void playTheEngine() throws Exception {
		MainActivity activity = Engine.launchAndInit();

		ZenranexSDK.login(1);
		Engine.awaitCallback("loginCb(");

		ZenranexSDK.login(3);
		Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "fb-9001"));
		Engine.awaitCallback("loginCb(1, haiwai, ");

		ZenranexSDK.pay(0, "gems_550", "{\"role\":\"knight\"}");
		IabHelper.markPaid("gems_550");
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		Engine.awaitCallback("payCb(1, ");

		// Paid at the store, but the game stops before the answer comes back: the purchase stays owned.
		ZenranexSDK.pay(0, "month_card", "{\"role\":\"knight\"}");
		Engine.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IabHelper.markPaid("month_card");
		ZenranexSDK.checkOngoingPurchases("gems_100 month_card");
		Engine.awaitCallback("onGoingCb(");

		ZenranexSDK.showDialog("Notice", "Server maintenance at 02:00");
		ZenranexSDK.logout();
		Engine.await(() -> FileUtils.readUserConfig(activity).isEmpty());
		System.out.println("logged out; saved user deleted");
	}
}
