/* Stand-in for the Facebook SDK (com.facebook.*): a small local replacement for this project, not the real SDK. */
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class SharePhoto {
	private final Bundle bundle = new Bundle();

	Bundle toBundle() {
		return bundle;
	}

	public static class Builder {
		private final SharePhoto photo = new SharePhoto();

		public Builder setBitmap(Bitmap bitmap) {
			photo.bundle.putParcelable("bitmap", bitmap);
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			photo.bundle.putString("image_url", imageUrl == null ? null : imageUrl.toString());
			return this;
		}

		public Builder setCaption(String caption) {
			photo.bundle.putString("caption", caption);
			return this;
		}

		public Builder setUserGenerated(boolean userGenerated) {
			photo.bundle.putBoolean("user_generated", userGenerated);
			return this;
		}

		/**
		 * Returns the builder's single instance, so a later setter call changes a photo that was
		 * already built; the real build makes a new SharePhoto.
		 */
		public SharePhoto build() {
			return photo;
		}
	}
}
