/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class ShareLinkContent extends ShareContent {
	private final Uri contentUrl;
	private final String title;
	private final String description;
	private final Uri imageUrl;

	private ShareLinkContent(Builder b) {
		super(b.peopleIds);
		contentUrl = b.contentUrl;
		title = b.title;
		description = b.description;
		imageUrl = b.imageUrl;
	}

	/**
	 * Only this stub has toBundle; the Facebook SDK's ShareLinkContent offers no such method. Here
	 * it gives the share screen its extras.
	 */
	@Override
	public Bundle toBundle() {
		Bundle extras = super.toBundle();
		extras.putString("content_url", contentUrl == null ? null : contentUrl.toString());
		extras.putString("title", title);
		extras.putString("description", description);
		extras.putString("image_url", imageUrl == null ? null : imageUrl.toString());
		return extras;
	}

	public static class Builder {
		private Uri contentUrl;
		private String title;
		private String description;
		private Uri imageUrl;
		private List<String> peopleIds;

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setPeopleIds(List<String> peopleIds) {
			this.peopleIds = peopleIds;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
