package com.google.authorize;

public interface HttpRequestResultListener {
	/** result is the auth result as JSON, or null when no token could be had. */
	void onGoogleAuthResult(Object result);
}
