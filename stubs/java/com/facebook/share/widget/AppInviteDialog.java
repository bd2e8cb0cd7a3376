/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/** Starts the invite screen for a result, with the app link and preview image as extras. */
public class AppInviteDialog {
	public static final int REQUEST_CODE = 0xFB03;
	public static final String ACTION_INVITE = "com.facebook.INVITE";
	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
				FacebookActivity.answer(callback, resultCode, data, new Result(extras));
			}
		});
	}

	public void show(AppInviteContent content) {
		Bundle extras = new Bundle();
		extras.putString("app_link_url", content.getApplinkUrl());
		extras.putString("preview_image_url", content.getPreviewImageUrl());
		FacebookActivity.start(activity, ACTION_INVITE, extras, REQUEST_CODE);
	}

	public static class Result {
		private final Bundle data;

		public Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}

		@Override
		public String toString() {
			return "AppInviteDialog.Result" + data;
		}
	}
}
