/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
