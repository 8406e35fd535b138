// Stand-in for ShareSDK's Platform (see ShareSDK.java in this folder).
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public abstract class Platform {

	public abstract String getName();

	/**
	 * Keeps only text, image path and bitmap; ShareSDK's ShareParams carries many more fields.
	 */
	public static class ShareParams {
		private String mText;
		private String mImagePath;
		private Bitmap mImageData;

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getImagePath() {
			return mImagePath;
		}

		public void setImagePath(String imagePath) {
			mImagePath = imagePath;
		}

		public Bitmap getImageData() {
			return mImageData;
		}

		public void setImageData(Bitmap imageData) {
			mImageData = imageData;
		}
	}
}
