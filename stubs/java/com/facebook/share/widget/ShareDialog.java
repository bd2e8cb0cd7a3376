/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** Starts the share screen for a result, with the content as extras; OK carries the post id. */
public class ShareDialog {
	public static final int REQUEST_CODE = 0xFB02;
	public static final String ACTION_SHARE = "com.facebook.SHARE";
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String postId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID);
				FacebookActivity.answer(callback, resultCode, data, new Sharer.Result(postId));
			}
		});
	}

	public void show(ShareContent content) {
		FacebookActivity.start(activity, ACTION_SHARE, content.toBundle(), REQUEST_CODE);
	}
}
