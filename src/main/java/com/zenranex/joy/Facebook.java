/*
 * Wraps the Facebook SDK for one activity: login, photo and link sharing, app invites, and Graph
 * API lookups of the user and friends, with results reported through a FacebookListener. The
 * constructor registers the login, share and invite callbacks on one CallbackManager, so the host
 * activity must pass its results to onActivityResult for any of them to fire. A share that cannot
 * run yet can record a pending action, and a later successful login replays it from the arguments
 * saved by the last share call. Friend lists are paged: savePaging stores the next and previous
 * URLs, and next and previous fetch them over Volley.
 */
package com.zenranex.joy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	/**
	 * Shared by the login manager, the share dialog and the invite dialog; it only receives
	 * results through onActivityResult.
	 */
	private CallbackManager mCallbackManager;
	private ShareDialog mShareDialog;
	private FacebookListener mListener;
	private Activity activity;
	/**
	 * Null until a login succeeds in this instance, then taken from the current access token.
	 */
	private String mUserId;
	private AccessToken mAccessToken;
	private AppInviteDialog mAppInviteDialog;
	/**
	 * link and img are tags stored in sourceStr so shareCallback knows which kind of share
	 * finished; sourceStr is also passed to the listener as the source.
	 */
	private String link = "link";
	private String img = "img";
	private String sourceStr;

	public String getUserId() {
		return mUserId;
	}

	public Facebook(Activity activity, FacebookListener listener) {
		mListener = listener;
		this.activity = activity;
		FacebookSdk.sdkInitialize(activity.getApplicationContext());

		mCallbackManager = CallbackManager.Factory.create();

		// Login results go to onFbLoginFinished; success also replays any pending share, while
		// cancel drops it.
		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("TAG",
								"login, "
										+ AccessToken.getCurrentAccessToken()
												.getUserId());

						mAccessToken = AccessToken.getCurrentAccessToken();

						mUserId = mAccessToken.getUserId();
						mListener.onFbLoginFinished(true);
						
						// A publish login started by sharePhoto ends here, so the queued share is
						// run now with its saved arguments.
						if (pendingAction != PendingAction.NONE) {
			                handlePendingAction();
			            }
					}

					@Override
					public void onCancel() {
						Log.d("TAG", "login cancel ");
						mListener.onFbLoginFinished(false);
						
						if (pendingAction != PendingAction.NONE) {
			                pendingAction = PendingAction.NONE;
			            }
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("TAG", "login, " + exception.getMessage());
						
						// Only an authorization failure drops the pending share; other errors
						// leave it queued for a later successful login.
						if (pendingAction != PendingAction.NONE
								&& exception instanceof FacebookAuthorizationException) {
							pendingAction = PendingAction.NONE;
						}
						mListener.onFbLoginFinished(false);
					}
				});

		mShareDialog = new ShareDialog(activity);
		mShareDialog.registerCallback(mCallbackManager, shareCallback);
        // Invite results map to onFbInviteFinished: true only on success, false on error or
        // cancel.
        mAppInviteDialog = new AppInviteDialog(activity);
        mAppInviteDialog.registerCallback(mCallbackManager,
                new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                    	Log.d("TAG", "inviteFriends, " + result);
                    	mListener.onFbInviteFinished(true);
                    }

                    @Override
                    public void onError(FacebookException error) {
                    	Log.d("TAG", "inviteFriends, " + error);
                    	mListener.onFbInviteFinished(false);
                    }

					@Override
					public void onCancel() {
						Log.d("TAG", "inviteFriends, onCancel");
						mListener.onFbInviteFinished(false);
					}
                });
	}

	/**
	 * Makes no SDK call and only reports success, since the SDK is set up in the constructor.
	 */
	public void init() {
		Log.d("TAG", "facebook inited");
		mListener.onFbInitFinished(true);
	}

	/**
	 * The context is cast, so it must be an Activity; the outcome arrives through the login
	 * callback once onActivityResult forwards it.
	 */
	public void login(Context context) {
		LoginManager.getInstance().logInWithReadPermissions((Activity) context,
				Arrays.asList("public_profile", "user_friends"));
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Must be called from the host activity's onActivityResult, or none of the login, share or
	 * invite callbacks run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void shareText() {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
					.build();
			mShareDialog.show(shareLinkContent);
		}
	}

	/**
	 * Builds one photo for the list given to sharePhoto; the Uri overload sets an image URL
	 * instead of a bitmap.
	 */
	public SharePhoto addPhoto(Bitmap bitmap, String caption,
			boolean userGenerated) {
		return new SharePhoto.Builder().setBitmap(bitmap)
				.setCaption(caption).setUserGenerated(userGenerated).build();
	}
	
	public SharePhoto addPhoto(Uri imageUrl, String caption,
			boolean userGenerated) {
		return new SharePhoto.Builder().setImageUrl(imageUrl)
				.setCaption(caption).setUserGenerated(userGenerated).build();
	}
	
	/**
	 * Arguments of the last sharePhoto call, kept so handlePendingAction can repeat it after
	 * login; shareLink also overwrites peopleIds.
	 */
	private List<SharePhoto> photos;
	private List<String> peopleIds;
	/**
	 * Tries the share dialog first, then direct posting through ShareApi when the token holds
	 * publish_actions, and otherwise queues POST_PHOTO and asks for that permission. Null photos
	 * or an empty people list are left off the content.
	 */
	public void sharePhoto(List<SharePhoto> photos, List<String> peopleIds) {
		this.photos = photos;
		this.peopleIds = peopleIds;
		SharePhotoContent content = null;
		SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
		if (photos != null) {
			builder.addPhotos(photos);
		}
		if (peopleIds != null && peopleIds.size() > 0) {
			builder.setPeopleIds(peopleIds);
		}
		content = builder.build();

		if (ShareDialog.canShow(SharePhotoContent.class)) {
			mShareDialog.show(content);
		} else if (hasPublishPermission()) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null
					&& accessToken.getPermissions()
							.contains("publish_actions")) {
				ShareApi.share(content, shareCallback);
			}
		} else {
			pendingAction = PendingAction.POST_PHOTO;
			LoginManager.getInstance().logInWithPublishPermissions(activity,
					Arrays.asList("publish_actions"));
		}
		// Tags the result as a photo share for shareCallback and the listener.
		sourceStr = img;
	}

	/**
	 * Which share to replay after the next successful login; NONE means nothing is queued.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, POST_Link;
	};

	private PendingAction pendingAction = PendingAction.NONE;

	/**
	 * The action is cleared before the replay so that, if the replayed share queues itself again,
	 * that new value is kept rather than overwritten.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;
		
		switch (previouslyPendingAction) {
		case NONE:
			break;
		case POST_PHOTO:
			sharePhoto(photos, peopleIds);
			break;
		case POST_Link:
			shareLink(url, title, contentDescription, imageUrl,peopleIds);
			break;
		}
	}

	/**
	 * For link shares success needs a non-empty post id, otherwise false is reported; other shares
	 * report true on any success, and errors or cancels report false. Example: a link share that
	 * returns a null post id reports false with source link.
	 */
	FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("TAG", "shareResult----onSuccess:" + result);
			if (link.equals(sourceStr)) {
				if (result.getPostId() == null || "".equals(result.getPostId())) {
					mListener.onFbSharedFinished(false, sourceStr);
				} else {
					mListener.onFbSharedFinished(true, sourceStr);
				}
			} else {
					mListener.onFbSharedFinished(true, sourceStr);
			}
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("TAG", "shareResult----onError:" + error);
			mListener.onFbSharedFinished(false, sourceStr);
		}

		@Override
		public void onCancel() {
			Log.d("TAG", "shareResult----onCancel:");
			mListener.onFbSharedFinished(false, sourceStr);

		}
	};

	/**
	 * True only with a current token whose granted permissions include publish_actions.
	 */
	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null
				&& accessToken.getPermissions().contains("publish_actions");
	}

	/**
	 * Arguments of the last shareLink call; a null argument leaves the earlier value in place for
	 * a later replay.
	 */
	private String url;
	private String title;
	private String contentDescription;
	private String imageUrl;
	/**
	 * Each non-null argument is set on the content and saved for replay. Unlike sharePhoto, the
	 * fallback only queues POST_Link and starts no login, so it runs only if a login succeeds
	 * later.
	 */
	public void shareLink(String url, String title, String contentDescription,
			String imageUrl, List<String> peopleIds) {
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		if (url != null) {
			this.url = url;
			builder.setContentUrl(Uri.parse(url));
		}
		if (title != null) {
			this.title = title;
			builder.setContentTitle(title);
		}
		if (imageUrl != null) {
			this.imageUrl = imageUrl;
			builder.setImageUrl(Uri.parse(imageUrl));
		}
		if (contentDescription != null) {
			this.contentDescription = contentDescription;
			builder.setContentDescription(contentDescription);
		}
		if (peopleIds != null) {
			this.peopleIds = peopleIds;
			builder.setPeopleIds(peopleIds);
		}
		ShareLinkContent shareLinkContent = builder.build();
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			mShareDialog.show(shareLinkContent);
		} else if (hasPublishPermission()) {
			ShareApi.share(shareLinkContent, shareCallback);
		} else {
			pendingAction = PendingAction.POST_Link;
		}
		// Marks the share as a link so shareCallback applies its post id check.
		sourceStr = link;
	}

	/**
	 * Paging URLs taken from the last friends response by savePaging. Each is null when that page
	 * has no data or leaves the URL out.
	 */
	public String nextStr;
	public String previousStr;
	/** One queue, made on first use, serves every next and previous request. */
	private RequestQueue mQueue;

	/**
	 * Returns without a request when height or width is null or empty, or no one is logged in;
	 * limit is optional.
	 */
	public void graphRequest(String height, String width, String limit) {
		if (height == null || "".equals(height) || width == null
				|| "".equals(width)
				|| AccessToken.getCurrentAccessToken() == null) {
			return;
		}
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(), "me/taggable_friends",
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						Log.d("TAG", "获取用户好友的信息------response:"
								+ response.toString());

						// Paging URLs are saved before the listener gets the raw JSON; a response
						// without a JSON object gives no callback.
						if(response.getJSONObject() != null) {
							savePaging(response.getJSONObject().toString());
							mListener.onFbGetFriendsMSGFinished(response.getJSONObject()
									.toString());
						}

					}
				});
		// Example: height 100 and width 100 give the fields value
		// id,name,picture.height(100).width(100).
		String[] field = { "id",
				"name",
				"picture.height(" + height + ").width(" + width + ")" };// 这就是你需要的字段

		// Adds to the request's existing parameters instead of replacing them.
		Bundle parameter = request.getParameters();
		if (limit != null) {
			parameter.putString("limit", limit);
		}
		parameter.putString("fields", TextUtils.join(",", field));
		request.setParameters(parameter);
		GraphRequest.executeBatchAsync(request);
	}

	/**
	 * Fetches the page URL saved by savePaging and does nothing while nextStr is null. Errors are
	 * sent to the same listener method as data, as error text.
	 */
	public void next(Context context) {

		if (nextStr != null) {
			if (mQueue == null) mQueue = Volley.newRequestQueue(context);
			StringRequest request = new StringRequest(Request.Method.GET, nextStr,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							mListener.onFbGetFriendsMSGFinished(response);
							// The listener gets the page before savePaging moves nextStr and
							// previousStr to this page's links.
							savePaging(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("TAG", error.toString());
							mListener.onFbGetFriendsMSGFinished(error.toString());
						}
					});
			mQueue.add(request);
		}
	}

	/**
	 * Mirrors next using previousStr and the same shared queue; does nothing while previousStr is
	 * null.
	 */
	public void previous(Context context) {

		if (previousStr != null) {
			if (mQueue == null) mQueue = Volley.newRequestQueue(context);
			StringRequest request = new StringRequest(Request.Method.GET, previousStr,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							mListener.onFbGetFriendsMSGFinished(response);
							savePaging(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("TAG", error.toString());
							mListener.onFbGetFriendsMSGFinished(error.toString());
						}
					});
			mQueue.add(request);
		}
	}

	/**
	 * Expects an object with a "data" array and a "paging" object. If data is non-empty, a missing
	 * "next" (last page) or "previous" (first page) sets that URL to null.
	 */
	public void savePaging(String response) {
		Log.d("TAG", "获取用户好友的信息------response:" + response);
		try {
			// Any parse failure, such as a missing data or paging key, is caught below and leaves
			// both URLs unchanged.
			JSONObject obj = new JSONObject(response);
			JSONArray data = obj.getJSONArray("data");
			String paging = obj.getString("paging");
			JSONObject json = new JSONObject(paging);
			// An empty page clears both URLs so paging stops. Example: 25 items with paging
			// holding only next sets previousStr to null.
			if (data != null && data.length() > 0) {
				nextStr = json.optString("next", null);
				previousStr = json.optString("previous", null);
			} else {
				nextStr = null;
				previousStr = null;
			}
			Log.d("TAG", "nextStr------response:" + nextStr);
			Log.d("TAG", "previous------response:" + previousStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without a request when no one is logged in; the listener is called only when the
	 * response carries a JSON object.
	 */
	public void getMyMsg() {
		if (AccessToken.getCurrentAccessToken() == null) {
			return;
		}
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object,
							GraphResponse response) {
						Log.d("TAG", "获取用户的信息 :" + object);
						if (response.getJSONObject() != null) {
							mListener.onFbGetMyMSGFinished(response.getJSONObject().toString());
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters
				.putString(
						"fields",
						"id,name,picture,email,first_name,last_name,middle_name,name_format,third_party_id,gender");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Also passes the response through savePaging, so next and previous can page through this list.
	 */
	public void getMyApplacationFriendsMsg(String limit) {
		// Without a token it returns at once and no callback fires.
		if (AccessToken.getCurrentAccessToken() == null) {
			return;
		}
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(JSONArray objects,
							GraphResponse response) {
						Log.d("TAG",
								"getMyApplacationFriendsMsg 获取用户的信息 :"
										+ response.toString());
						if (response.getJSONObject() != null) {
							savePaging(response.getJSONObject().toString());	
							mListener.onFbGetFriendsMSGFinished(response.getJSONObject().toString());
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters
				.putString(
						"fields",
						"id,name,picture,email,first_name,last_name,middle_name,name_format,third_party_id,gender");
		if (limit != null) {
			parameters.putString("limit", limit);
		}
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	/**
	 * The result comes back through the invite callback registered in the constructor, once
	 * onActivityResult forwards it.
	 */
	public void inviteFriends(String applinkUrl, String previewImageUrl) {
		Log.d("TAG", "inviteFriends");
		AppInviteContent content = new AppInviteContent.Builder()
        .setApplinkUrl(applinkUrl)
        .setPreviewImageUrl(previewImageUrl)
        .build();
        mAppInviteDialog.show(content);
	}
}
