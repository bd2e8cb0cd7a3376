/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

import java.util.Set;

/** The logged-in Facebook user and the permissions granted at the login screen. */
public class AccessToken {
	private static AccessToken current;
	private final String token;
	private final String userId;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, Set<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = permissions;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
