// Stand-in for ShareSDK's PlatformActionListener (see ShareSDK.java in this folder).
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	public void onComplete(Platform platform, int action, HashMap<String, Object> result);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
