/*
 * Robolectric tests of DetailActivity, driven from outside. Frames are pushed into the shared
 * DataAnalyzer singleton, and the results are read back from views, started intents, dialogs,
 * broadcast actions and stored config. AirAirDeviceInfo.isConnected and the analyzer are static,
 * so disconnected() resets both before each test. broadcasts() drains the main looper, then
 * returns the actions sent so far and clears them, so each check sees only what the step before it
 * sent.
 */
package com.zenvaria.airair;

import static com.zenvaria.airair.Frames.frame;
import static com.zenvaria.airair.Frames.normal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zenvaria.airair.customviews.ChartView;
import com.zenvaria.airair.util.AirAirDeviceInfo;
import com.zenvaria.airair.util.DataAnalyzer;
import com.zenvaria.airair.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void disconnected() {
		AirAirDeviceInfo.isConnected = false;
		DataAnalyzer.sharedDataAnalyzer().clear();
	}

	List<String> broadcasts() {
		// Work the activity has posted must run before its broadcasts are collected.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		shadowOf(mApp).clearBroadcastIntents();
		return actions;
	}

	@Test
	public void dataReachesLabelsAndChart() throws Exception {
		// The flag is set before setup so the activity starts with the link up.
		AirAirDeviceInfo.isConnected = true;
		DetailActivity a = Robolectric.setupActivity(DetailActivity.class);
		DataAnalyzer.sharedDataAnalyzer().loadValue(normal());
		assertEquals("60%", ((TextView) a.findViewById(R.id.betteryTv)).getText().toString());
		assertEquals("25°C", ((TextView) a.findViewById(R.id.temp_c)).getText().toString());
		assertEquals("77°F", ((TextView) a.findViewById(R.id.temp_f)).getText().toString());
		assertEquals("Version 1.0", a.mVersionTv.getText().toString());

		// The first point, ivol 3 << 5 | 4, comes from a frame whose 0x02 opens the list; the
		// second, ivol 10, comes from a frame whose 0x01 closes it; the 0x7F slots add no points,
		// so the chart holds 2.
		DataAnalyzer.sharedDataAnalyzer().loadValue(frame(1, 0xA2, 3, 4, 0x7F, 0, 0x7F, 0, 0x7F, 0, 0, 0, 0x02));
		DataAnalyzer.sharedDataAnalyzer().loadValue(frame(1, 0xA2, 0, 10, 0x7F, 0, 0x7F, 0, 0x7F, 0, 0, 0, 0x01));
		// mChartList is private in ChartView, so it is read by reflection.
		Field list = ChartView.class.getDeclaredField("mChartList");
		list.setAccessible(true);
		assertEquals(2, ((List<?>) list.get(a.findViewById(R.id.chartView))).size());
	}

	@Test
	public void resumeSetsRecordingOnceThenRequestsPoints() {
		// setup creates and resumes the activity while the link is down, and that sends no
		// command.
		ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class).setup();
		assertEquals(0, broadcasts().size());
		assertNull(Util.getConfig(mApp, "SET_RECORD_DATA"));

		AirAirDeviceInfo.isConnected = true;
		// The first resume with the link up sets recording and stores "1" under SET_RECORD_DATA.
		c.pause().resume();
		assertEquals(List.of(BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS), broadcasts());
		assertEquals("1", Util.getConfig(mApp, "SET_RECORD_DATA"));
		// Once "1" is stored, a resume asks for the points instead of setting recording again.
		c.pause().resume();
		assertEquals(List.of(BaseActivity.ACTION_AA_CMD_REQUEST_POINTS), broadcasts());
	}

	@Test
	public void redrawAndUpdateWarnWhenDisconnected() {
		DetailActivity a = Robolectric.setupActivity(DetailActivity.class);
		a.redrawAction(null);
		assertEquals(mApp.getString(R.string.DISCONNECT_WARNING), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Reset so that the next getLatestAlertDialog returns the dialog from updateAction.
		ShadowAlertDialog.reset();
		a.updateAction(null);
		assertEquals(mApp.getString(R.string.DISCONNECT_WARNING), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, broadcasts().size());

		AirAirDeviceInfo.isConnected = true;
		// Drains anything sent earlier, so the next check sees only updateAction's broadcast.
		broadcasts();
		a.updateAction(null);
		assertEquals(List.of(BaseActivity.ACTION_AA_CMD_REQUEST_POINTS), broadcasts());
		a.redrawAction(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.AIRAIR_REDRAW), shadowOf(confirm).getMessage());
		// Redraw only asks for confirmation; the command is sent when the positive button is
		// clicked.
		assertEquals(0, broadcasts().size());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(List.of(BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS), broadcasts());
	}

	Intent share(DetailActivity a, int platform) {
		a.findViewById(R.id.shareBtn).performClick();
		// The item index picks from OnekeyShare's list: 0 is Wechat, 1 is WechatMoments and 2 is
		// SinaWeibo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(platform);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareSendsTipsAndImageWhenConnected() {
		AirAirDeviceInfo.isConnected = true;
		DetailActivity a = Robolectric.setupActivity(DetailActivity.class);
		// 32.2 is in the great band
		DataAnalyzer.sharedDataAnalyzer().loadValue(normal());
		Intent weibo = share(a, 2);
		// With the link up, the Weibo text names the quality band and adds the Weibo account.
		assertEquals(a.getString(R.string.FIND_MORE_1, a.getString(R.string.AIR_QUALITY_GREAT)) + " "
				+ a.getString(R.string.WEIBO_ACCOUNT), weibo.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = weibo.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("airair.png", image.getLastPathSegment());
		// The chart image is written to a non-empty file and shared by its file Uri.
		assertTrue(new File(image.getPath()).length() > 0);

		AirAirDeviceInfo.isConnected = false;
		// With the link down and Wechat picked, the text is FIND_MORE_0, and the image goes as
		// Bitmap data under "imageData" rather than as a file.
		Intent wechat = share(a, 0);
		assertEquals(a.getString(R.string.FIND_MORE_0), wechat.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(wechat.getParcelableExtra("imageData"));
		assertNull(wechat.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void findMoreOpensPageAndLongSwipeGoesBack() {
		DetailActivity a = Robolectric.setupActivity(DetailActivity.class);
		a.findViewById(R.id.findMoreTv).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.vendor-home.example", page.getDataString());

		// A leftward move of 100 px leaves the activity open, and one of 101 px closes it, so the
		// move must be longer than 100 px.
		swipe(a, 300, 200);
		assertFalse(a.isFinishing());
		swipe(a, 300, 199);
		assertTrue(a.isFinishing());
		assertEquals(R.anim.to_middle, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

	void swipe(DetailActivity a, float fromX, float toX) {
		// The arguments are downTime, eventTime, action, x, y and metaState; only x changes
		// between the two events.
		a.mRootLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		a.mRootLayout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	@Test
	public void crashTraceIsKeptThenHandedOnAndCleared() {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// Set before onCreate, so the handler that the app installs there has this one to pass
		// crashes on to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn.add(e);
			}
		});
		mApp.onCreate();
		RuntimeException crash = new RuntimeException("boom");
		// The handler is called directly, so nothing is thrown and the thread keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		SharedPreferences log = mApp.getSharedPreferences("log", 0);
		assertTrue(log.getString("ex", "").startsWith("Force Close: java.lang.RuntimeException: boom"));
		assertEquals(List.of(crash), passedOn);

		// The next start removes the stored trace.
		mApp.onCreate();
		assertNull(log.getString("ex", null));
	}
}
