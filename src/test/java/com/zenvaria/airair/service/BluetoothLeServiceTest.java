/*
 * Tests BluetoothLeService against the Sensor helper; before each test the service has already
 * scanned, connected and marked the link up. command() sends an action the way the activities do
 * and returns the bytes the gatt last received, which the tests decode with
 * DataObject.generateObject.
 */
package com.zenvaria.airair.service;

import static com.zenvaria.airair.Frames.normal;
import static com.zenvaria.airair.Sensor.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.zenvaria.airair.BaseActivity;
import com.zenvaria.airair.DetailActivity;
import com.zenvaria.airair.Sensor;
import com.zenvaria.airair.util.AirAirDeviceInfo;
import com.zenvaria.airair.util.DataAnalyzer;
import com.zenvaria.airair.util.DataObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	Application mApp = RuntimeEnvironment.getApplication();
	ServiceController<BluetoothLeService> mService;
	Sensor mSensor;

	@Before
	public void connect() {
		AirAirDeviceInfo.isConnected = false;
		// A leftover value is put in first, so the test can see that connecting clears it.
		DataAnalyzer.sharedDataAnalyzer().mQuality = "400.0";
		// startCommand starts the scan that Sensor.connect answers.
		mService = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
		mSensor = Sensor.connect();
	}

	@Test
	public void connectsAndFeedsTheAnalyzer() {
		assertTrue(AirAirDeviceInfo.isConnected);
		// the old device's quality is cleared, so the first reading is not blended with it
		assertEquals("", DataAnalyzer.sharedDataAnalyzer().mQuality);
		final String[] quality = new String[1];
		// The listener is added after connect, so it sees only the frame sent below.
		DataAnalyzer.sharedDataAnalyzer().addAirAirDataListener(new DataAnalyzer.AirAirDataListener() {
			public void normalDataOnReady(DataAnalyzer da) {
				quality[0] = da.mQuality;
			}

			public void chartDataOnReady(DataAnalyzer da) {
			}
		});
		mSensor.send(normal());
		assertEquals("32.2", quality[0]);
	}

	byte[] command(String action) {
		mApp.sendBroadcast(new Intent(action));
		idle();
		return shadowOf(mSensor.mGatt).getLatestWrittenBytes();
	}

	@Test
	public void commandsWriteFrames() {
		for (String action : new String[] {BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS, BaseActivity.ACTION_AA_CMD_REQUEST_POINTS}) {
			DataObject o = DataObject.generateObject(command(action));
			// A non-null result shows that the written frame's header and checksum are accepted by
			// the same parser that reads frames from the sensor.
			assertNotNull(o);
			assertEquals(DataObject.DATA_TYPE_SET_RECORD, o.mDataType);
			// Both commands carry the same type, and byte 4 alone tells them apart.
			assertEquals(action == BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS ? 0x01 : 0x02, o.mData[4]);
		}
	}

	@Test
	public void disconnectClosesTheLinkAndDropsCommands() {
		byte[] request = command(BaseActivity.ACTION_AA_CMD_REQUEST_POINTS);
		mApp.sendBroadcast(new Intent(BaseActivity.ACTION_AA_DISCONNECT));
		idle();
		assertFalse(AirAirDeviceInfo.isConnected);
		assertTrue(shadowOf(mSensor.mGatt).isClosed());
		// With the link closed, writeCommand drops the command, so the latest written bytes are
		// still those of the request.
		assertEquals(request, command(BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS));

		// the next start scans again, and a link the device drops closes too
		mService.startCommand(0, 2);
		mSensor = Sensor.connect();
		assertTrue(AirAirDeviceInfo.isConnected);
		shadowOf(mSensor.mGatt).notifyDisconnection(mSensor.mDevice.getAddress());
		idle();
		assertFalse(AirAirDeviceInfo.isConnected);
		assertTrue(shadowOf(mSensor.mGatt).isClosed());
	}

	@Test
	public void backgroundDelayDisconnectsUnlessResumed() {
		// DetailActivity disconnects some time after it is paused. This test bounds that delay to
		// more than 1.5 s and at most 2 s, and shows that resuming cancels it.
		ActivityController<DetailActivity> activity = Robolectric.buildActivity(DetailActivity.class).setup();
		activity.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		activity.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(AirAirDeviceInfo.isConnected);

		activity.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(AirAirDeviceInfo.isConnected);
		assertTrue(shadowOf(mSensor.mGatt).isClosed());
	}
}
