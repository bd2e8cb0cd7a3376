/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
	private final List<SharePhoto> photos;

	private SharePhotoContent(Builder b) {
		super(b.peopleIds);
		photos = b.photos;
	}

	/**
	 * The SDK's share content is Parcelable; this stub instead hands the dialog a Bundle, with one
	 * bundle per photo under "photos".
	 */
	@Override
	public Bundle toBundle() {
		Bundle extras = super.toBundle();
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for (SharePhoto photo : photos) {
			list.add(photo.toBundle());
		}
		extras.putParcelableArrayList("photos", list);
		return extras;
	}

	public static class Builder {
		private final List<SharePhoto> photos = new ArrayList<SharePhoto>();
		private List<String> peopleIds;

		public Builder addPhotos(List<SharePhoto> photos) {
			this.photos.addAll(photos);
			return this;
		}

		public Builder setPeopleIds(List<String> peopleIds) {
			this.peopleIds = peopleIds;
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(this);
		}
	}
}
