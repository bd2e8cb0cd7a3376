/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Login starts the Facebook screen for a result; RESULT_OK with a user id makes that user's
 * access token, with the permissions asked for.
 */
public class LoginManager {
	public static final int REQUEST_CODE = 0xFB01;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	private static LoginManager instance;
	private Set<String> requested = new HashSet<String>();

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
				LoginResult result = null;
				if (resultCode == Activity.RESULT_OK) {
					if (userId == null || userId.isEmpty()) {
						callback.onError(new FacebookAuthorizationException("the login screen gave no user"));
						return;
					}
					// This stub grants every requested permission under a random token; the real
					// SDK takes both from the login answer.
					AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, requested);
					AccessToken.setCurrentAccessToken(token);
					result = new LoginResult(token, requested);
				}
				FacebookActivity.answer(callback, resultCode, data, result);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	/**
	 * Neither entry point checks the permissions here; the real SDK throws a FacebookException
	 * when a read login is asked for publish permissions.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		requested = new HashSet<String>(permissions);
		Bundle extras = new Bundle();
		extras.putStringArrayList("permissions", new ArrayList<String>(permissions));
		FacebookActivity.start(activity, ACTION_LOGIN, extras, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
