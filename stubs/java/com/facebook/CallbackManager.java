/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Hands each screen's answer to the callback registered for its request code. */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	class Factory {
		public static CallbackManager create() {
			return new Impl();
		}
	}

	class Impl implements CallbackManager {
		private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

		public void register(int requestCode, ResultHandler handler) {
			handlers.put(requestCode, handler);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			ResultHandler handler = handlers.get(requestCode);
			if (handler == null) {
				return false;
			}
			handler.onActivityResult(resultCode, data);
			return true;
		}
	}
}
