/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
