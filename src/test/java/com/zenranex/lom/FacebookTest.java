/*
 * Robolectric tests of JoySdk's Facebook features after setUp logs in with Facebook as fb-9001:
 * link, photo and text sharing, invites, friend paging, the profile and app friends. The SDK
 * reports each outcome as a toast. Tests count toasts before a call and wait for the next one with
 * nextToast, passing shown plus the number already seen. Screens started for a result are answered
 * through Engine.answerScreen, and their intent extras are checked.
 */
package com.zenranex.lom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.zenranex.engine.Engine;
import com.zenranex.joy.Facebook;
import com.zenranex.joy.FacebookListener;
import com.zenranex.joy.JoySdk;
import com.zenranex.sdk.ZenranexSDK;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MainActivity activity;
	private final JoySdk sdk = JoySdk.getInstance();

	@Before
	public void setUp() throws Exception {
		activity = Engine.launchAndInit();
		ZenranexSDK.login(3);
		Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "fb-9001"));
		Engine.awaitCallback("loginCb(1, ");
	}

	/** Waits for the next toast and gives its text. */
	private static String nextToast(int shownBefore) {
		// Waits until there are more toasts than shownBefore, then gives the latest; a count that
		// is too low would return an older toast.
		Engine.await(() -> ShadowToast.shownToastCount() > shownBefore);
		return ShadowToast.getTextOfLatestToast();
	}

	private static List<String> ids(String page) throws Exception {
		// Reads the "id" of each entry in the page's "data" array, in order.
		JSONArray data = new JSONObject(page).getJSONArray("data");
		String[] ids = new String[data.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = data.getJSONObject(i).getString("id");
		}
		return Arrays.asList(ids);
	}

	@Test
	public void linkShareNeedsAPostId() {
		int shown = ShadowToast.shownToastCount();
		List<String> tags = Arrays.asList("fb-9002");
		sdk.sharedLink("https://game.example/event", "Join me", "#lom", "https://game.example/banner.png", tags);
		// RESULT_OK with a post id extra plays a share that Facebook accepted.
		Intent screen = Engine.answerScreen(activity, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "post-1"));
		assertEquals(ShareDialog.ACTION_SHARE, screen.getAction());
		assertEquals("https://game.example/event", screen.getStringExtra("content_url"));
		assertEquals("Join me", screen.getStringExtra("title"));
		assertEquals("#lom", screen.getStringExtra("description"));
		assertEquals("https://game.example/banner.png", screen.getStringExtra("image_url"));
		assertEquals(tags, screen.getStringArrayListExtra("people_ids"));
		assertEquals("分享成功", nextToast(shown));

		sdk.sharedLink("https://game.example/event", null, null, null, null);
		Engine.answerScreen(activity, Activity.RESULT_OK, null);
		// RESULT_OK alone is not enough: with no post id, the failure text is shown.
		assertEquals("no post id", "分享失败", nextToast(shown + 1));
	}

	@Test
	public void photoShareSucceedsAndACancelledTextShareFails() {
		int shown = ShadowToast.shownToastCount();
		SharePhoto fromUri = sdk.addPhotos(Uri.parse("file:///sdcard/shot.png"), "my castle", true);
		// Photos can come from a Uri or from a Bitmap; each goes into the photos extra as a
		// Bundle, in the order given.
		SharePhoto fromBitmap = sdk.addPhotos(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "my army", false);
		sdk.sharedPhoto(Arrays.asList(fromUri, fromBitmap), null);
		Intent screen = Engine.answerScreen(activity, Activity.RESULT_OK, null);
		List<Bundle> photos = screen.getParcelableArrayListExtra("photos");
		assertEquals("file:///sdcard/shot.png", photos.get(0).getString("image_url"));
		assertEquals("my army", photos.get(1).getString("caption"));
		assertEquals("分享成功", nextToast(shown));

		sdk.sharedText();
		Engine.answerScreen(activity, Activity.RESULT_CANCELED, null);
		assertEquals("分享失败", nextToast(shown + 1));
	}

	@Test
	public void inviteReportsSuccessAndCancel() {
		int shown = ShadowToast.shownToastCount();
		sdk.inviteFriends("https://game.example/app", "https://game.example/preview.png");
		Intent screen = Engine.answerScreen(activity, Activity.RESULT_OK, null);
		assertEquals(AppInviteDialog.ACTION_INVITE, screen.getAction());
		assertEquals("https://game.example/app", screen.getStringExtra("app_link_url"));
		assertEquals("邀请好友成功", nextToast(shown));

		sdk.inviteFriends("https://game.example/app", null);
		Engine.answerScreen(activity, Activity.RESULT_CANCELED, null);
		// A cancelled invite shows a different text from the successful one.
		assertEquals("邀请好友失败", nextToast(shown + 1));
	}

	@Test
	public void friendsArePagedForwardAndBack() throws Exception {
		int shown = ShadowToast.shownToastCount();
		// The arguments are picture height, picture width and page size, all as strings: height
		// 100, width 50, and pages of three friends.
		sdk.getFriendsMsg("100", "50", "3");
		String first = nextToast(shown);
		assertEquals(Arrays.asList("fb-9002", "fb-9003", "fb-9004"), ids(first));
		JSONObject picture = new JSONObject(first).getJSONArray("data").getJSONObject(0).getJSONObject("picture").getJSONObject("data");
		assertEquals(100, picture.getInt("height"));
		assertEquals(50, picture.getInt("width"));
		assertTrue(sdk.isNext());
		assertFalse(sdk.isPrevious());

		sdk.next();
		// Seven friends, fb-9002 to fb-9008, in pages of three give 3, 3 and 1 entries; isNext
		// turns false on the last page and isPrevious on the first.
		assertEquals(Arrays.asList("fb-9005", "fb-9006", "fb-9007"), ids(nextToast(shown + 1)));
		assertTrue(sdk.isPrevious());
		sdk.next();
		assertEquals(Arrays.asList("fb-9008"), ids(nextToast(shown + 2)));
		assertFalse("last page", sdk.isNext());
		sdk.previous();
		assertEquals(Arrays.asList("fb-9005", "fb-9006", "fb-9007"), ids(nextToast(shown + 3)));
		sdk.previous();
		assertEquals(Arrays.asList("fb-9002", "fb-9003", "fb-9004"), ids(nextToast(shown + 4)));
		assertFalse("first page", sdk.isPrevious());

		// An empty height, and a call made after logging out of Facebook, each produce no toast.
		sdk.getFriendsMsg("", "50", "2");
		LoginManager.getInstance().logOut();
		sdk.getFriendsMsg("100", "50", "2");
		// The sleep gives any late answer time to arrive, and await with a true condition idles
		// the main looper once to deliver it, so the count check would catch a stray toast.
		Thread.sleep(300);
		Engine.await(() -> true);
		assertEquals("no size or not logged in: nothing", shown + 5, ShadowToast.shownToastCount());
	}

	@Test
	public void profileAndAppFriendsOfTheLoggedInUser() throws Exception {
		int shown = ShadowToast.shownToastCount();
		sdk.getMyMsg();
		JSONObject me = new JSONObject(nextToast(shown));
		// The profile JSON carries the logged-in user's id, name and email.
		assertEquals("fb-9001", me.getString("id"));
		assertEquals("Mira Holt", me.getString("name"));
		assertEquals("mira@example.test", me.getString("email"));

		sdk.getMyAppLacationFriendsMsg("2");
		// App friends come in pages of two: fb-9002 and fb-9004, then fb-9006 and fb-9008, a
		// subset of the seven friends above.
		assertEquals(Arrays.asList("fb-9002", "fb-9004"), ids(nextToast(shown + 1)));
		sdk.next();
		assertEquals(Arrays.asList("fb-9006", "fb-9008"), ids(nextToast(shown + 2)));
		assertFalse("last page", sdk.isNext());

		List<String> heard = new ArrayList<String>();
		// A Proxy builds a FacebookListener that records the name of every method called on it and
		// returns null, so a Facebook built directly shows which callback its app-friends query
		// uses.
		new Facebook(activity, (FacebookListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {FacebookListener.class}, (proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				}))
				.getMyApplacationFriendsMsg("2");
		Engine.await(() -> !heard.isEmpty());
		// App friends arrive through the same callback as the friend list, and only that callback
		// is called.
		assertEquals("app friends are friends data", Arrays.asList("onFbGetFriendsMSGFinished"), heard);
	}
}
