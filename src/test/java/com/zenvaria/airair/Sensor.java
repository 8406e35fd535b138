/*
 * Plays the device side for the tests. connect() answers the scan that BluetoothLeService started,
 * lets the service open a gatt on a fake device, offers the service and characteristic the app
 * looks for, and reports the connection so that discovery and the connected broadcast run. send()
 * then delivers notifications through the service's own callback. The service must already be
 * started, or there is no scan to answer, and each step ends with idle() because the service posts
 * its work to the main looper.
 */
package com.zenvaria.airair;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.zenvaria.airair.util.AirAirDeviceInfo;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** Plays the sensor through Robolectric's Bluetooth shadows. */
public class Sensor {
	public BluetoothDevice mDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	public BluetoothGatt mGatt;
	/**
	 * No descriptor is added, so the service finds no client configuration descriptor and skips
	 * writing one.
	 */
	public BluetoothGattCharacteristic mCharacteristic = new BluetoothGattCharacteristic(
			UUID.fromString(AirAirDeviceInfo.CHARACTERISTIC_UUID),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
			BluetoothGattCharacteristic.PERMISSION_WRITE);

	/** Answers the running scan with another device, then with the sensor, and accepts the link. */
	public static Sensor connect() {
		Sensor s = new Sensor();
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(other).setName("OTHER");
		// A device with another name goes first, to show that the name filter ignores it; the
		// check below confirms that no gatt was opened for it.
		scan.onLeScan(other, -60, new byte[0]);
		shadowOf(s.mDevice).setName(AirAirDeviceInfo.DEVICE_NAME);
		scan.onLeScan(s.mDevice, -60, new byte[0]);
		idle();
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		// The gatt that the service's connectGatt opened on the sensor device.
		s.mGatt = shadowOf(s.mDevice).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(AirAirDeviceInfo.SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(s.mCharacteristic);
		shadowOf(s.mGatt).addDiscoverableService(service);
		// Reporting the connection makes the service call discoverServices, which finds the
		// service added above.
		shadowOf(s.mGatt).notifyConnection(s.mDevice.getAddress());
		idle();
		return s;
	}

	public void send(byte[] value) {
		mCharacteristic.setValue(value);
		// Calls the service's gatt callback directly, as the Bluetooth stack does when a
		// notification arrives.
		shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mCharacteristic);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
