// Stand-in for ShareSDK, the social sharing service, which no registry here serves: only the
// members this app calls. OnekeyShare hands the share to Android's own ACTION_SEND.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * The stand-in keeps no accounts or app keys, so there is nothing to set up.
	 */
	public static void initSDK(Context context) {
	}
}
