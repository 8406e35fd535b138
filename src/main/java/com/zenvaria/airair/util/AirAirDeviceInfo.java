/*
 * Holds the Bluetooth device name, service and characteristic UUIDs, plus a static hardware
 * version and connection flag shared across the app.
 */
package com.zenvaria.airair.util;

public class AirAirDeviceInfo {
	public static final String DEVICE_NAME = "AIRAIR";
    public static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final int PROTOCOL_VERSION = 1;
    public static int HARDWARE_VERSION = 1;
    public static boolean isConnected = false;
}
