/*
 * Bridges native game code to the JoySdk account, payment and social library. Native code calls
 * the static methods, which post to the stored activity's UI thread and call JoySdk; JoySdk
 * reports back through one listener that turns each result code into a call on the matching native
 * callback, with 1 for success and 0 for failure. setCurrentActivity must be called before
 * anything else. init must come before the other calls, since only init hands the listener to
 * JoySdk and loads the channel used in failure callbacks.
 */
package com.zenranex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenranex.joy.JoyCode;
import com.zenranex.joy.JoySdk;
import com.zenranex.joy.JoySdkListener;
import com.utils.JOYToastUtils;
import com.utils.Native2AsciiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenranexSDK {

	/**
	 * Used by every call to post work to the UI thread and as the JoySdk context; null until
	 * setCurrentActivity runs.
	 */
	private static Activity mCurrActivity = null;
	public static final String TAG = "LdSdk";

	/**
	 * Read under the key channel by init; it stays empty until then and is sent in the init and
	 * failed-login callbacks.
	 */
	private static String mChannel = "";

	public static void setCurrentActivity(Activity activity) {
		mCurrActivity = activity;
	}

	public static native void initCb(int result,String channel);

	public static void init() {

		mChannel = Native2AsciiUtils.getMetaData(mCurrActivity,"channel");
		mCurrActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				JoySdk.getInstance().init(mCurrActivity, JoyCode.INIT, mSdkListener);
			}
		});

	}

	public static native void loginCb(int result, String channel, String userId, String session);

	public static void login(final int accountType) {
		mCurrActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// account type 4 is Google
				if(accountType == 4){
					// An empty account list ends the attempt at once with a failed loginCb,
					// without calling JoySdk; otherwise the first account is chosen.
					List<String> infoList = JoySdk.getInstance().getGoogleUserInfoList(mCurrActivity);
					if(infoList.isEmpty()) {
						loginCb(0, mChannel, "", "");
						return;
					}
					JoySdk.getInstance().setGoogleID(infoList.get(0));
					JoySdk.getInstance().login(mCurrActivity, 4);
				}else{
					JoySdk.getInstance().login(mCurrActivity, accountType);
				}
			}
		});

	}

	public static native void bindCb(int result);

	public static void bind(final int accountType) {
		mCurrActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JoySdk.getInstance().bind(mCurrActivity, accountType);
			}
		});
	}

	public static native void payCb(int result, String order, String sku);

	/**
	 * JoySdk.pay takes the product id and cpInfo before the pay type, so the order differs from
	 * this method's parameters.
	 */
	public static void pay(final int payType,final String goodId,final String cpInfo) {
		mCurrActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JoySdk.getInstance().pay(goodId, cpInfo,payType);
			}
		});
	}

	public static native void onGoingCb(String pur);

	public static void checkOngoingPurchases(final String skuStr) {
		mCurrActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// The skus arrive as one space-separated string, so "a b" becomes the list [a, b]; two
		// spaces in a row would add an empty entry.
		final String[] skuArr = skuStr.split(" ");
		List<String> skuL = new ArrayList<String>();
		for (int i = 0; i < skuArr.length; ++i) {
			skuL.add(skuArr[i]);
		}
		JoySdk.getInstance().checkOngoingPurchases(skuL);
			}
		});
	}

	/**
	 * Unlike most calls here, this runs on the caller's thread.
	 */
	public static void onActivityResult(int requestCode,int responseCode,Intent intent){
		JoySdk.getInstance().onActivityResult(requestCode, responseCode, intent);
	}
	public static void onDestroy(){
		JoySdk.getInstance().onDestroy(mCurrActivity);
	}

	/**
	 * The outcome arrives as LOGOUT_SUCCESE, which is only logged, so no native callback follows.
	 */
	public static void logout(){



		JoySdk.getInstance().logOut();

	}

	private static JoySdkListener mSdkListener = new JoySdkListener() {

		@Override
		public void onFinished(int action, String data) {
			switch (action) {
			case JoyCode.LOGIN_SUCCESS: {
				try {
					// The channel sent here comes from the login reply, not from mChannel.
					JSONObject jsonObj = new JSONObject(data);
					String session = jsonObj.getString("session");
					String channel = jsonObj.getString("channel");
					String userId = jsonObj.getString("userid");
					loginCb(1, channel, userId, session);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			}
			
			// The stored channel is reported with an empty user id and session.
			case JoyCode.LOGIN_FAIL:
				// 取消登录
				loginCb(0, mChannel, "", "");

				break;

			case JoyCode.BIND_SUCCESS:
				bindCb(1);
				break;

			case JoyCode.BIND_FAIL:
				bindCb(0);
				break;

			case JoyCode.PAY_SUCCESS: {
				try {
					// payCb takes the order before the sku, the reverse of the order in which they
					// are read.
					JSONObject jsonObj = new JSONObject(data);
					String goodId = jsonObj.getString("sku");
					String orderId = jsonObj.getString("order");
					payCb(1, orderId, goodId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			}

			case JoyCode.PAY_FAIL: {
				try {
					JSONObject jsonObj = new JSONObject(data);
					String goodId = jsonObj.getString("sku");
					String orderId = jsonObj.getString("order");
					payCb(0, orderId, goodId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			// Only the exact string success counts; any other data, including null, reports 0.
			case JoyCode.INIT:
				//更新升级成功回调
				if("success".equals(data)){
					initCb(1, mChannel);	
				}else{
					initCb(0, mChannel);					
				}
				
				break;

			case JoyCode.ONGOING_PURCHASE:
			{
				// Skus are joined with a trailing space, so transactions a and b give "a b ", the
				// same form that checkOngoingPurchases accepts. With no transactions an empty
				// string is sent, and a parse error still sends whatever was gathered so far.
				String goodId = "";
				try {
					JSONObject jsonObj = new JSONObject(data);
					JSONArray goodsArr = jsonObj.getJSONArray("trans");
					for (int i = 0; i < goodsArr.length(); ++i) {
					JSONObject sk = goodsArr.getJSONObject(i);
					goodId += sk.getString("sku") + " ";
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				onGoingCb(goodId);
				break;
			}

			case JoyCode.LOGOUT_SUCCESE: {
				Log.d("TAG", "LOGOUT_SUCCESE:" + data);
			}
			    break;
				//Facebook
				case JoyCode.SHARED_SUCCESE:
					if("imgSuccess".equals(data)){
						//图片分享成功
					}else if("linkSuccess".equals(data)){
						//链接分享成功
					}
					JOYToastUtils.showToast(mCurrActivity ,"分享成功");
					break;
				case JoyCode.SHARED_FAIL:
					if("imgFail".equals(data)){
						//图片分享失败
					}else if("linkFail".equals(data)){
						//链接分享失败
					}
					JOYToastUtils.showToast(mCurrActivity ,"分享失败");
					break;
				case JoyCode.INVITE_SUCCESE:
					JOYToastUtils.showToast(mCurrActivity ,"邀请好友成功");
					break;
				case JoyCode.INVITE_FAIL:
					JOYToastUtils.showToast(mCurrActivity ,"邀请好友失败");
					break;
				case JoyCode.GET_FRIENDS_MSG:
					JOYToastUtils.showToast(mCurrActivity ,data);
					break;
				case JoyCode.GET_USER_MSG:
					JOYToastUtils.showToast(mCurrActivity ,data);
					break;

			default: {
				// 针对部分回调不做处理或者处理逻辑相同的回调方法则归结于此
				break;
			}
			}

		}
	};
	/**
	 * The OK handler does nothing, so a click only dismisses the dialog.
	 */
	public static void showDialog(final String title ,final String content){
		mCurrActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mCurrActivity);
				builder.setTitle(title);
				builder.setMessage(content);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				Dialog notice = builder.create();
				notice.show();
			}
		});

	}
}
