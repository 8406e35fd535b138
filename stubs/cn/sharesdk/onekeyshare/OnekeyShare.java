// Stand-in for ShareSDK's OnekeyShare (see cn/sharesdk/framework/ShareSDK.java): a list dialog of
// the platforms this app customizes; the picked one goes to Android's own ACTION_SEND.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.util.HashMap;

public class OnekeyShare {
	private String mTitle;
	private String mText;
	private String mImagePath;
	private PlatformActionListener mCallback;
	private ShareContentCustomizeCallback mCustomizeCallback;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	/**
	 * The stand-in has no edit page, so a silent share and an edited one behave alike.
	 */
	public void setSilent(boolean silent) {
	}

	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		mCustomizeCallback = callback;
	}

	public void show(final Context context) {
		final Platform[] platforms = {new Wechat(), new WechatMoments(), new SinaWeibo()};
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setTitle(mTitle).setItems(names, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(context, platforms[which]);
			}
		}).show();
	}

	private void share(Context context, Platform platform) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(mText);
		params.setImagePath(mImagePath);
		if (mCustomizeCallback != null) {
			mCustomizeCallback.onShare(platform, params);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(params.getImagePath() == null && params.getImageData() == null ? "text/plain" : "image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		intent.putExtra(Intent.EXTRA_TEXT, params.getText());
		if (params.getImagePath() != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getImagePath())));
		}
		if (params.getImageData() != null) {
			intent.putExtra("imageData", params.getImageData());
		}
		try {
			context.startActivity(intent);
			// Success is reported as soon as the send activity starts, with action 0 and an empty
			// result map; ShareSDK reports it only once the platform confirms the share.
			if (mCallback != null) {
				mCallback.onComplete(platform, 0, new HashMap<String, Object>());
			}
		} catch (Exception e) {
			// Only a failed launch, such as no installed app handling ACTION_SEND, reaches onError
			// here, not an error from the platform itself.
			if (mCallback != null) {
				mCallback.onError(platform, 0, e);
			}
		}
	}
}
