/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

/** Posting without the share screen; the stand-in's share screen can always show, so it refuses. */
public class ShareApi {
	public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		callback.onError(new FacebookException("this stand-in shares through the share screen only"));
	}
}
