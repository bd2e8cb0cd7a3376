/* Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): records and logs each event, sends nothing. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	/** Each tracked event: eventName, values and the customerUserId set at that time. */
	public static final List<Map<String, Object>> EVENTS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	private static String customerUserId;

	public static void trackEvent(Context context, String eventName, Map<String, Object> values) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("eventName", eventName);
		event.put("values", new HashMap<String, Object>(values));
		event.put("customerUserId", customerUserId);
		EVENTS.add(event);
		Log.d("AppsFlyerLib", context.getPackageName() + " event " + event);
	}

	public static void setAppUserId(String id) {
		customerUserId = id;
		Log.d("AppsFlyerLib", "customer user id " + id);
	}
}
