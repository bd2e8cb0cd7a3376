/*
 * Replaces ZenranexSDK's native callback methods under Robolectric. record formats each call,
 * prints it and appends it to CALLBACKS. Engine.awaitCallback scans that list and removes the
 * entries it matches, and the resetter clears it between tests.
 */
package com.zenranex.engine;

import com.zenranex.sdk.ZenranexSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The engine's native side, a host that is not rebuilt: receives ZenranexSDK's native callbacks,
 * prints each and keeps it as text, such as "initCb(1, haiwai)".
 */
@Implements(ZenranexSDK.class)
public class ShadowZenranexSDK {
	/**
	 * A copy-on-write list lets awaitCallback remove an entry while it iterates a snapshot,
	 * without a ConcurrentModificationException.
	 */
	public static final List<String> CALLBACKS = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void initCb(int result, String channel) {
		record("initCb", result, channel);
	}

	@Implementation
	protected static void loginCb(int result, String channel, String userId, String session) {
		record("loginCb", result, channel, userId, session);
	}

	@Implementation
	protected static void bindCb(int result) {
		record("bindCb", result);
	}

	@Implementation
	protected static void payCb(int result, String order, String sku) {
		record("payCb", result, order, sku);
	}

	@Implementation
	protected static void onGoingCb(String pur) {
		// The argument is quoted, so an empty purchase string shows as two quote marks.
		record("onGoingCb", "\"" + pur + "\"");
	}

	@Resetter
	public static void reset() {
		CALLBACKS.clear();
	}

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			// Arguments are joined by ", " with nulls written as "null", so empty strings give
			// "loginCb(0, haiwai, , )".
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		String text = call.append(')').toString();
		System.out.println("engine <- " + text);
		CALLBACKS.add(text);
	}
}
