/*
 * Runs as a started service that scans for a device named AirAirDeviceInfo.DEVICE_NAME, opens a
 * GATT link and turns on notifications for the sensor characteristic. The link moves from
 * scanning, to mBluetoothGatt set, to mCharacteristic set with isConnected true, and closeLink
 * takes it back to nothing. Activities reach the service only through broadcasts: commands come in
 * on mCommandReceiver, and ACTION_AA_CONNECTION_CHANGED goes out whenever the connected flag
 * changes. onCreate must run first, since it sets mBluetoothAdapter, which onStartCommand uses.
 */
package com.zenvaria.airair.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenvaria.airair.BaseActivity;
import com.zenvaria.airair.util.AirAirDeviceInfo;
import com.zenvaria.airair.util.DataAnalyzer;
import com.zenvaria.airair.util.DataObject;

import java.util.UUID;

/**
 * Owns the Bluetooth LE link to the sensor: finds it, feeds its notified bytes to DataAnalyzer and
 * writes the commands that the activities broadcast.
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	BluetoothAdapter mBluetoothAdapter;
	BluetoothGatt mBluetoothGatt;
	BluetoothGattCharacteristic mCharacteristic;
	boolean mScanning = false;
	// The Bluetooth callbacks come on binder threads; the link's state and the listeners' views are
	// touched on the main thread only.
	Handler mHandler = new Handler(Looper.getMainLooper());

	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Runnables posted before stopScan may still run, so mScanning is checked
					// again; without this check a second matching advertisement would open a
					// second gatt and overwrite mBluetoothGatt. Putting the constant first keeps a
					// device with no name from throwing.
					if (mScanning && AirAirDeviceInfo.DEVICE_NAME.equals(device.getName())) {
						stopScan();
						Log.v(TAG, "connect to " + device.getAddress());
						// autoConnect is false, so this is one direct attempt whose result arrives
						// in onConnectionStateChange.
						mBluetoothGatt = device.connectGatt(BluetoothLeService.this, false, mGattCallback);
					}
				}
			});
		}
	};

	BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// isConnected stays false until onServicesDiscovered finds the characteristic, so
				// writeCommand drops any command sent before then.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The identity check skips a gatt that dropLink has already closed and
						// nulled, which also keeps closeLink from running on a null
						// mBluetoothGatt.
						if (gatt == mBluetoothGatt) {
							closeLink();
						}
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(AirAirDeviceInfo.SERVICE_UUID));
			// On either early return, mCharacteristic stays null and isConnected stays false.
			if (service == null) {
				return;
			}
			final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(AirAirDeviceInfo.CHARACTERISTIC_UUID));
			if (characteristic == null) {
				return;
			}
			// setCharacteristicNotification only turns on local delivery; writing
			// ENABLE_NOTIFICATION_VALUE to the standard client configuration descriptor asks the
			// device to send notifications.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						mCharacteristic = characteristic;
						// The shared analyzer is cleared before the link is announced, so the
						// first reading from this device is not blended with values left over from
						// earlier.
						DataAnalyzer.sharedDataAnalyzer().clear();
						AirAirDeviceInfo.isConnected = true;
						sendBroadcast(new Intent(BaseActivity.ACTION_AA_CONNECTION_CHANGED));
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is taken on the binder thread before posting, so a later notification that
			// sets a new value cannot change what this runnable passes on.
			final byte[] value = characteristic.getValue();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// loadValue joins frames that are split across calls, so each notification is
					// passed on exactly as it arrived.
					DataAnalyzer.sharedDataAnalyzer().loadValue(value);
				}
			});
		}
	};

	BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BaseActivity.ACTION_AA_DISCONNECT.equals(action)) {
				dropLink();
			} else if (BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS.equals(action)) {
				writeCommand(DataObject.DATA_TYPE_SET_RECORD, (byte) 0x01);
			} else if (BaseActivity.ACTION_AA_CMD_REQUEST_POINTS.equals(action)) {
				// The two record commands are told apart only by the command byte, 0x02 here and
				// 0x01 for setting recording.
				writeCommand(DataObject.DATA_TYPE_REQUEST_RECORD, (byte) 0x02);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// getAdapter can return null on hardware without Bluetooth; onStartCommand checks for that
		// before it scans.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseActivity.ACTION_AA_DISCONNECT);
		filter.addAction(BaseActivity.ACTION_AA_CMD_SET_RECORD_POINTS);
		filter.addAction(BaseActivity.ACTION_AA_CMD_REQUEST_POINTS);
		// The receiver stays registered for the service's whole life and is removed in onDestroy.
		registerReceiver(mCommandReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mBluetoothGatt == null && !mScanning && mBluetoothAdapter != null) {
			// startLeScan returns false when the scan cannot start; mScanning then stays false, so
			// the next start tries again.
			mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		// START_STICKY has the system restart the service after killing it, with a null intent,
		// which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mCommandReceiver);
		dropLink();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopScan() {
		if (mScanning) {
			// The flag is cleared before stopLeScan so that scan callbacks that are already posted
			// do nothing.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private void dropLink() {
		stopScan();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			// The link is closed at once instead of waiting for the disconnect callback; when that
			// callback arrives, mBluetoothGatt no longer matches its gatt, so it does nothing.
			closeLink();
		}
	}

	/**
	 * Closes the gatt so that the next start scans again.
	 */
	private void closeLink() {
		// Callers must make sure mBluetoothGatt is non-null: dropLink checks it and the disconnect
		// callback compares against it.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mCharacteristic = null;
		AirAirDeviceInfo.isConnected = false;
		sendBroadcast(new Intent(BaseActivity.ACTION_AA_CONNECTION_CHANGED));
	}

	/**
	 * Writes one frame as DataObject.generateObject reads it. Byte 4 tells the two record commands
	 * apart, as their types share one value: 0x01 sets recording, 0x02 requests the points.
	 */
	private void writeCommand(byte type, byte command) {
		if (mCharacteristic == null) {
			Log.v(TAG, "no link, command dropped");
			return;
		}
		// Bytes between the command and the checksum stay zero.
		byte[] frame = new byte[DataObject.DATA_LENGTH];
		frame[0] = DataObject.DATA_HEADER;
		frame[1] = (byte) DataObject.PROTOCOL_VERSION;
		frame[2] = (byte) AirAirDeviceInfo.HARDWARE_VERSION;
		frame[3] = type;
		frame[4] = command;
		int sum = 0;
		// The checksum is the sum of the signed bytes before the last one, truncated to 8 bits; a
		// sum of 300, for example, is stored as (byte) 300 = 44.
		for (int i = 0; i < DataObject.DATA_LENGTH - 1; i++) {
			sum += frame[i];
		}
		frame[DataObject.DATA_LENGTH - 1] = (byte) sum;
		mCharacteristic.setValue(frame);
		mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}
}
