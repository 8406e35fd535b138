/*
 * Static helpers used across the app: logging with a default tag, copying a ByteBuffer's written
 * bytes, a foreground check, opening URLs, a connection check that warns the user, mapping quality
 * to a tip string, rendering a view to a bitmap, number and hex formatting, and string settings
 * kept in the "config" SharedPreferences file.
 */
package com.zenvaria.airair.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.zenvaria.airair.R;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.List;

public class Util {

	public static void logv(String TAG, String value) {
		String tag = (TAG == null || TAG.length() == 0) ? "AirAir log" : TAG;
		Log.v(tag, value);
	}
	
	public static void logv(String value) {
		logv(null, value);
	}

	public static byte[] getContent(ByteBuffer buffer) {
		// Bytes 0 up to position are copied from the backing array regardless of limit, so the
		// buffer needs an accessible array, and callers can read what was put so far without
		// flipping.
		byte[] result = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, result, 0, buffer.position());
		return result;
	}

	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is checked; it returns true when that task's top activity belongs to
		// another package, and false for an empty list.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public static void openUrl(String url, Context ctxt) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		ctxt.startActivity(i);
	}

	public static boolean isAirAirContected(Context ctxt) {
		// When disconnected, a warning dialog with a back button is shown before the flag is
		// returned.
		if (!AirAirDeviceInfo.isConnected) {
			new AlertDialog.Builder(ctxt)
					.setTitle(null)
					.setMessage(
							ctxt.getResources().getText(
									R.string.DISCONNECT_WARNING))
					.setNegativeButton(R.string.BACK, null).show();
		}
		return AirAirDeviceInfo.isConnected;
	}

	public static String getAirAirTips(Context ctxt, float q) {
		int resID;
		// Upper bounds are inclusive: 50 gives GREAT, 50.1 gives GOOD, and anything above 300
		// gives TERRIBLE.
		if (q <= 50F) {
			resID = R.string.AIR_QUALITY_GREAT;
		} else if (q <= 100F) {
			resID = R.string.AIR_QUALITY_GOOD;
		} else if (q <= 150F) {
			resID = R.string.AIR_QUALITY_FINE;
		} else if (q <= 200F) {
			resID = R.string.AIR_QUALITY_BAD;
		} else if (q <= 300F) {
			resID = R.string.AIR_QUALITY_WORSE;
		} else {
			resID = R.string.AIR_QUALITY_TERRIBLE;
		}
		return ctxt.getResources().getString(resID);
	}

	public static Bitmap captureView(View clusterView) {
		Bitmap clusterBitmap = null;
		if (clusterView == null) {
			return clusterBitmap;
		}
		// UNSPECIFIED specs let the view take its natural size; it is then laid out at the origin
		// and the bitmap matches that measured size.
		clusterView.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		clusterView.layout(0, 0, clusterView.getMeasuredWidth(),
				clusterView.getMeasuredHeight());

		clusterBitmap = Bitmap.createBitmap(clusterView.getMeasuredWidth(),
				clusterView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clusterBitmap);
		clusterView.draw(canvas);
		return clusterBitmap;
	}

	/**
	 * @param value
	 *            the float value will be rounded to at most one fraction digit.
	 */
	public static String formatFloat(float value) {
		NumberFormat nf = NumberFormat.getInstance();
		// The default-locale NumberFormat also applies locale grouping and decimal marks, so
		// 1234.56 becomes "1,234.6" in an English locale.
		nf.setMaximumFractionDigits(1);
		return nf.format(value);
	}

	public static String byteArrayToHexString(byte[] array) {
		StringBuffer hexString = new StringBuffer();
		for (byte b : array) {
			// Masking gives 0 to 255, values below 0x10 get a leading zero, and every byte is
			// followed by a space, so {0x0A, -1} gives "0a ff ".
			int intVal = b & 0xff;
			if (intVal < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(intVal) + " ");
		}
		return hexString.toString();
	}

	public static void saveConfig(Context ctxt, String name, String value) {
		SharedPreferences settings = ctxt.getSharedPreferences("config", 0);
		SharedPreferences.Editor se = settings.edit();
		se.putString(name, value);
		// commit writes the change synchronously.
		se.commit();
	}

	public static String getConfig(Context ctxt, String name) {
		SharedPreferences settings = ctxt.getSharedPreferences("config", 0);
		// Returns null for a name that was never saved.
		return settings.getString(name, null);
	}
}
