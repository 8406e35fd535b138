/*
 * Builds sensor frames for the tests; byte 15 holds the low 8 bits of the signed sum of bytes 0 to
 * 14, the same rule BluetoothLeService.writeCommand uses.
 */
package com.zenvaria.airair;

/** Builds 16-byte frames as the sensor sends them. */
public class Frames {

	/** bytes are laid from index 4 on; byte 15 is the checksum. */
	public static byte[] frame(int hardware, int type, int... bytes) {
		byte[] f = new byte[16];
		f[0] = (byte) 0xFF;
		f[1] = 1;
		f[2] = (byte) hardware;
		f[3] = (byte) type;
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			// At most 11 payload bytes fit in front of the checksum.
			f[4 + i] = (byte) bytes[i];
		}
		for (int i = 0; i < 15; i++) {
			sum += f[i];
		}
		f[15] = (byte) sum;
		return f;
	}

	/** A normal frame on hardware 1: quality 32.2 (ivol 100, Wfc 0, K 1), 25 C, battery level 3. */
	public static byte[] normal() {
		return frame(1, 0xA1, 3, 4, 57, 3, 0, 255);
	}
}
