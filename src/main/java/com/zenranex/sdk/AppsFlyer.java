/*
 * Reports game events (purchase, registration, login and single key/value custom events) to the
 * AppsFlyer library, each through AppsFlyerLib.trackEvent with an event name and a parameter map.
 * setCurrentActivity must run first, because every tracking call except afSetCustomerUserId takes
 * the application context from the stored activity.
 */
package com.zenranex.sdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {

	private static Activity context = null;

	public static void setCurrentActivity(Activity activity) {
		context = activity;
	}

	public static void afCheckUserPurchase(String price, String purchaseId) {//充值完调用

		Map<String, Object> map = new HashMap<>();
		// The price is stored as the string it arrives as, and the currency is always recorded as
		// USD.
		map.put("af_revenue", price);
		map.put("af_content_id", purchaseId);//商品id
		map.put("af_content_type", "purchasetype");//商品type
		map.put("af_currency", "USD");//币种
		AppsFlyerLib.trackEvent(context.getApplicationContext(),
			 "af_purchase", map);
	}

	public static void afCheckUserRegistration(String method) {//玩家注册
		Map<String, Object> map = new HashMap<>();
		map.put("af_registration_method", method);
		// af_registration_method //注册渠道 email  twitter  facebook  google  etc....
		AppsFlyerLib.trackEvent(context.getApplicationContext(),
				"af_complete_registration", map);
		Log.d("AppsFlyer","afCheckUserRegistration success:" + method);
	}

	public static void afCheckUserLogin() {//玩家登录
		Map<String, Object> map = new HashMap<>();
		// Login events send an empty parameter map.
		AppsFlyerLib.trackEvent(context.getApplicationContext(),
				"af_login", map);
		Log.d("AppsFlyer","afCheckUserLogin success");
	}

	public static void afSetCustomerUserId(String customer) {
		// Unlike the other calls here, this one does not use the stored activity.
		AppsFlyerLib.setAppUserId(customer);
		Log.d("AppsFlyer","afSetCustomerUserId success:" + customer);
	}
	public static void afCustomEvent(String eventName,String eventKey,String eventValue) {
		Map<String, Object> map = new HashMap<>();
		map.put(eventKey, eventValue);
		AppsFlyerLib.trackEvent(context.getApplicationContext(),
				eventName, map);
		Log.d("AppsFlyer","afCustomEventJNI success :" + eventName + "," + eventKey + "," + eventValue);
	}
}
