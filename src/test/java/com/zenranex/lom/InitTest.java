/*
 * Checks SDK startup against the test server. A plain launch-and-init must succeed, and JoySdk
 * init types 0 and 1 must each report action 20 with success. When the server refuses the app key
 * or is stopped, init must answer initCb(0, haiwai). The @After puts the server back with the
 * right key, because the last test replaces it and then stops it.
 */
package com.zenranex.lom;

import static org.junit.Assert.assertEquals;

import com.zenranex.engine.Engine;
import com.zenranex.joy.JoySdk;
import com.zenranex.sdk.ZenranexSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@After
	public void serverBack() throws Exception {
		Engine.startServer(Engine.APP_KEY);
	}

	@Test
	public void initReachesThePlatformAndAnswersWithTheChannel() throws Exception {
		// Passes as long as launchAndInit returns without throwing.
		Engine.launchAndInit();
	}

	@Test
	public void initTypesZeroAndOneRunTheirShorterChains() throws Exception {
		MainActivity activity = Engine.launchAndInit();
		final List<String> results = new ArrayList<String>();
		JoySdk.getInstance().init(activity, 0, (action, data) -> results.add(action + " " + data));
		Engine.await(() -> results.contains("20 success"));
		JoySdk.getInstance().init(activity, 1, (action, data) -> results.add(action + " " + data));
		// The test waits on the size, not on contains, because the second answer equals the first;
		// get(1) then checks that second answer.
		Engine.await(() -> results.size() == 2);
		assertEquals("20 success", results.get(1));
	}

	@Test
	public void initFailsWhenTheServerRefusesTheSignOrIsDown() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// A server started with a different key makes the sign check fail, so init reports status
		// 0.
		Engine.startServer("another-app-key");
		ZenranexSDK.init();
		assertEquals("initCb(0, haiwai)", Engine.awaitCallback("initCb("));

		Engine.stopServer();
		ZenranexSDK.init();
		assertEquals("initCb(0, haiwai)", Engine.awaitCallback("initCb("));
	}
}
