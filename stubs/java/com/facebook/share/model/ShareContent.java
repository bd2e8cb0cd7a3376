/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** What is shared; toBundle gives it to the share screen as extras. */
public abstract class ShareContent {
	final List<String> peopleIds;

	ShareContent(List<String> peopleIds) {
		this.peopleIds = peopleIds;
	}

	public Bundle toBundle() {
		Bundle extras = new Bundle();
		if (peopleIds != null) {
			extras.putStringArrayList("people_ids", new ArrayList<String>(peopleIds));
		}
		return extras;
	}
}
