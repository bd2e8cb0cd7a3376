/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
	private final AccessToken accessToken;
	private final Set<String> grantedPermissions;

	public LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
		this.accessToken = accessToken;
		this.grantedPermissions = grantedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	@Override
	public String toString() {
		return "LoginResult{user=" + accessToken.getUserId() + ", permissions=" + grantedPermissions + "}";
	}
}
