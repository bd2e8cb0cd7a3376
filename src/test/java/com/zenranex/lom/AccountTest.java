/*
 * Robolectric tests of ZenranexSDK's account flows: guest login (type 1), Facebook (3), Google
 * (4), bind and logout. Each test starts from Engine.launchAndInit, makes a call, and answers any
 * screen started for a result. It then checks the loginCb or bindCb text that ShadowZenranexSDK
 * recorded; a callback's third field is the user id and its fourth is the session. Random UUIDs
 * give every test fresh devices, Facebook ids and Google accounts, so accounts made in one test
 * never meet another test's.
 */
package com.zenranex.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.utils.FileUtils;
import com.zenranex.engine.Engine;
import com.zenranex.joy.JoySdk;
import com.zenranex.sdk.ZenranexSDK;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Engine.launchAndInit();
	}

	private static String[] fields(String callback) {
		// Takes the text between the parentheses and splits it on ", " with limit -1 so trailing
		// empty fields stay: "loginCb(0, haiwai, , )" gives ["0", "haiwai", "", ""].
		return callback.substring(callback.indexOf('(') + 1, callback.length() - 1).split(", ", -1);
	}

	private String loginFacebook(String facebookId) {
		ZenranexSDK.login(3);
		// Answering RESULT_OK with a user id extra plays a successful Facebook login for that id.
		Intent screen = Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, facebookId));
		assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
		return fields(Engine.awaitCallback("loginCb(1, haiwai, "))[2];
	}

	private String loginGuest(String deviceId) {
		Context app = RuntimeEnvironment.getApplication();
		// The permission is granted and the TelephonyManager device id is set before login(1), so
		// each guest login sees the device id chosen by its test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		ZenranexSDK.login(1);
		return fields(Engine.awaitCallback("loginCb(1, haiwai, "))[2];
	}

	@Test
	public void guestLoginSavesTheUserAndGivesTheGameServersSession() throws Exception {
		String device = "device-" + UUID.randomUUID();
		String userId = loginGuest(device);
		JSONObject saved = new JSONObject(FileUtils.readUserConfig(activity));
		assertEquals(userId, saved.getString("accountid"));
		assertEquals(1, saved.getInt("usertype"));

		ZenranexSDK.login(1);
		String[] again = fields(Engine.awaitCallback("loginCb(1, haiwai, "));
		assertEquals("the same device keeps its account", userId, again[2]);
		// The session is Base64 of a JSON object holding the platform id and a 32-character sign,
		// the length of an MD5 in hex.
		JSONObject session = new JSONObject(new String(Base64.decode(again[3], Base64.DEFAULT), "UTF-8"));
		assertEquals(userId, session.getString("platformid"));
		assertEquals(32, session.getString("sign").length());
	}

	@Test
	public void facebookLoginKeepsOneAccountPerFacebookUserAndCancelFails() {
		String facebookId = "fb-" + UUID.randomUUID();
		String first = loginFacebook(facebookId);
		assertEquals(facebookId, AccessToken.getCurrentAccessToken().getUserId());
		assertEquals(first, loginFacebook(facebookId));

		ZenranexSDK.login(3);
		Engine.answerScreen(activity, Activity.RESULT_CANCELED, null);
		// A cancelled login reports 0 with an empty user id and session.
		assertEquals("loginCb(0, haiwai, , )", Engine.awaitCallback("loginCb("));
	}

	@Test
	public void googleLoginUsesTheFirstAccountsToken() {
		AccountManager accounts = AccountManager.get(activity);
		ZenranexSDK.login(4);
		// Three failing cases surround the success: no Google account, then an account without a
		// token, then a result JSON with only "authtoken" handed straight to JoySdk, which lacks
		// the account name.
		assertEquals("no account", "loginCb(0, haiwai, , )", Engine.awaitCallback("loginCb("));

		Account account = new Account("player-" + UUID.randomUUID() + "@gmail.test", "com.google");
		shadowOf(accounts).addAccount(account);
		ZenranexSDK.login(4);
		assertEquals("no token", "loginCb(0, haiwai, , )", Engine.awaitCallback("loginCb("));

		// Setting a token for exactly the scope GoogleAuthApp asks for lets getAuthToken succeed.
		accounts.setAuthToken(account, "oauth2:profile email", "token-" + UUID.randomUUID());
		ZenranexSDK.login(4);
		String userId = fields(Engine.awaitCallback("loginCb(1, haiwai, "))[2];
		ZenranexSDK.login(4);
		assertEquals(userId, fields(Engine.awaitCallback("loginCb(1, haiwai, "))[2]);
		JoySdk.getInstance().onGoogleAuthResult("{\"authtoken\":\"token-1\"}");
		assertEquals("no authAccount", "loginCb(0, haiwai, , )", Engine.awaitCallback("loginCb("));
	}

	@Test
	public void bindTiesTheFacebookIdOrGoogleNameToTheGuestAccount() {
		String guest = loginGuest("device-" + UUID.randomUUID());
		String facebookId = "fb-" + UUID.randomUUID();
		ZenranexSDK.bind(3);
		Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, facebookId));
		assertEquals("bindCb(1)", Engine.awaitCallback("bindCb("));
		// After binding, logging in with that Facebook id reaches the guest's account.
		assertEquals(guest, loginFacebook(facebookId));

		Account account = new Account("player-" + UUID.randomUUID() + "@gmail.test", "com.google");
		shadowOf(AccountManager.get(activity)).addAccount(account);
		AccountManager.get(activity).setAuthToken(account, "oauth2:profile email", "token-1");
		ZenranexSDK.bind(4);
		assertEquals("bindCb(1)", Engine.awaitCallback("bindCb("));
		ZenranexSDK.login(4);
		assertEquals(guest, fields(Engine.awaitCallback("loginCb(1, haiwai, "))[2]);

		loginGuest("device-" + UUID.randomUUID());
		ZenranexSDK.bind(3);
		Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, facebookId));
		// A Facebook id already bound to the first guest cannot be bound to a second guest.
		assertEquals("tied to another account", "bindCb(0)", Engine.awaitCallback("bindCb("));
		ZenranexSDK.bind(3);
		Engine.answerScreen(activity, Activity.RESULT_CANCELED, null);
		assertEquals("bindCb(0)", Engine.awaitCallback("bindCb("));
	}

	@Test
	public void logoutEndsTheTokenAndDeletesTheSavedUser() {
		loginFacebook("fb-" + UUID.randomUUID());
		String saved = FileUtils.readUserConfig(activity);
		ZenranexSDK.logout();
		Engine.await(() -> FileUtils.readUserConfig(activity).isEmpty());
		// Success shows up as this log line under the tag "TAG", and the Facebook token is
		// cleared.
		assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("LOGOUT_SUCCESE:success")));
		assertNull(AccessToken.getCurrentAccessToken());

		// Writing back the old user and logging out again replays an ended token. The server
		// refuses, "unknown or ended token" is logged, and the file is kept.
		FileUtils.writeUserConfig(activity, saved);
		ZenranexSDK.logout();
		Engine.await(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("unknown or ended token")));
		assertFalse("refused: the saved user stays", FileUtils.readUserConfig(activity).isEmpty());
	}
}
