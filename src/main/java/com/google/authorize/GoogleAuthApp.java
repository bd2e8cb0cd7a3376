/*
 * Gets a Google OAuth token for one device account and reports it to a listener. Login uses the
 * account named through setName, or else the first Google account. It asks AccountManager for a
 * token with the profile and email scope and turns the result bundle into a JSON string. A missing
 * account or any failure gives null.
 */
package com.google.authorize;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google accounts of the device, through Android's AccountManager.
 */
public class GoogleAuthApp {
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String TOKEN_TYPE = "oauth2:profile email";
	private final Activity mActivity;
	private String mName;

	public GoogleAuthApp(Activity activity) {
		mActivity = activity;
	}

	public List<String> getGoogleUserList(Context context) {
		List<String> names = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			names.add(account.name);
		}
		return names;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Asks for the chosen account's auth token (the device's first when none was chosen) and hands
	 * the result bundle on as JSON, or null, also when the device has no account.
	 */
	public void Login(final HttpRequestResultListener listener) {
		if (mName == null) {
			List<String> names = getGoogleUserList(mActivity);
			if (names.isEmpty()) {
				listener.onGoogleAuthResult(null);
				return;
			}
			// The chosen name is kept, so later calls stay on this account even if more are added.
			mName = names.get(0);
		}
		Account account = new Account(mName, ACCOUNT_TYPE);
		AccountManager.get(mActivity).getAuthToken(account, TOKEN_TYPE, null, mActivity,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							// getResult throws when no token can be had, for example when the
							// account has none, and that path reports null.
							Bundle bundle = future.getResult();
							JSONObject json = new JSONObject();
							for (String key : bundle.keySet()) {
								// Each value is stored as its String.valueOf text, so the JSON
								// holds only strings, such as the account name under "authAccount"
								// and the token under "authtoken".
								json.put(key, String.valueOf(bundle.get(key)));
							}
							listener.onGoogleAuthResult(json.toString());
						} catch (Exception e) {
							Log.d("GoogleAuthApp", "no token: " + e);
							listener.onGoogleAuthResult(null);
						}
					}
				}, null);
	}
}
