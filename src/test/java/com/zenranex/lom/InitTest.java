package com.zenranex.lom;

import static org.junit.Assert.assertEquals;

import com.zenranex.engine.Engine;
import com.zenranex.sdk.ZenranexSDK;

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
		Engine.launchAndInit();
	}

	@Test
	public void initFailsWhenTheServerRefusesTheSignOrIsDown() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Engine.startServer("another-app-key");
		ZenranexSDK.init();
		assertEquals("initCb(0, haiwai)", Engine.awaitCallback("initCb("));

		Engine.stopServer();
		ZenranexSDK.init();
		assertEquals("initCb(0, haiwai)", Engine.awaitCallback("initCb("));
	}
}
