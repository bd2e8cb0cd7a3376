package com.zenranex.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenranex.lom.MainActivity;
import com.zenranex.sdk.ZenranexSDK;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Plays the engine: starts the server stand-in and the launcher activity, waits for callbacks
 * and answers the screens that the SDK starts for a result.
 */
public final class Engine {
	/** The settings of src/main/res/values/strings.xml, which the server checks signs with. */
	public static final String APP_ID = "20001", APP_KEY = "app-key-20001", GAME_ID = "1001", GAME_KEY = "game-key-1001";
	private static StandInServer server;

	public static synchronized void startServer(String appKey) throws IOException {
		stopServer();
		server = new StandInServer(StandInServer.PORT, APP_ID, appKey, GAME_ID, GAME_KEY);
		server.start();
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The launcher activity, started, with the server running and ZenranexSDK.init() answered. */
	public static MainActivity launchAndInit() throws IOException {
		if (server == null) {
			startServer(APP_KEY);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ZenranexSDK.init();
		awaitCallback("initCb(1, ");
		return activity;
	}

	/** Runs the main looper until cond holds; fails after 15 seconds. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; callbacks so far: " + ShadowZenranexSDK.CALLBACKS);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the first callback that starts with prefix, and takes it from the list. */
	public static String awaitCallback(final String prefix) {
		final String[] found = new String[1];
		await(() -> {
			for (String call : ShadowZenranexSDK.CALLBACKS) {
				if (call.startsWith(prefix)) {
					found[0] = call;
					return ShadowZenranexSDK.CALLBACKS.remove(call);
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the screen the SDK starts for a result, answers it and gives the started intent. */
	public static Intent answerScreen(MainActivity activity, int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(activity);
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		await(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
		shadow.receiveResult(started[0].intent, resultCode, data);
		return started[0].intent;
	}
}
