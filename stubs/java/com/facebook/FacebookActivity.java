/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Facebook screen that login, share and invite start for a result. The stand-in shows
 * nothing: whoever plays the user answers through the game activity's onActivityResult, with
 * RESULT_OK and the extra user_id (login) or post_id (share), RESULT_CANCELED, or the extra error.
 */
public class FacebookActivity extends Activity {
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_POST_ID = "post_id";
	public static final String EXTRA_ERROR = "error";

	public static void start(Activity activity, String action, Bundle extras, int requestCode) {
		Intent intent = new Intent(activity, FacebookActivity.class).setAction(action).putExtras(extras);
		activity.startActivityForResult(intent, requestCode);
	}

	/** OK gives success, an error extra gives onError, anything else is a cancel. */
	public static <T> void answer(FacebookCallback<T> callback, int resultCode, Intent data, T success) {
		if (resultCode == RESULT_OK) {
			callback.onSuccess(success);
		} else if (data != null && data.hasExtra(EXTRA_ERROR)) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
		} else {
			callback.onCancel();
		}
	}
}
