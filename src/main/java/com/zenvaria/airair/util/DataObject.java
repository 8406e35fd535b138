/*
 * Validates one 16-byte device frame and wraps it. Byte 0 must be the 0xFF header and the last
 * byte must equal the low 8 bits of the sum of the first 15 bytes. On success, bytes 1, 2 and 3
 * become protocol version, hardware version and type, and the array is kept as mData; any other
 * input gives null.
 */
package com.zenvaria.airair.util;

public class DataObject {
	public static final byte DATA_HEADER = (byte) 0xFF;
	public static final int PROTOCOL_VERSION = 1;
	public static final byte DATA_TYPE_NORMAL = (byte) 0xA1;
	public static final byte DATA_TYPE_SET_RECORD = (byte) 0xB1;
	public static final byte DATA_TYPE_GET_RECORD = (byte) 0xA2;
	public static final byte DATA_TYPE_SET_SENSOR = (byte) 0xB3;
	public static final byte DATA_TYPE_REQUEST_RECORD = (byte) 0xB1;
	public static final int DATA_LENGTH = 16;
	
	public int mProtocolVersion;
	public int mHardwareVersion;
	public byte mDataType;
	public byte[] mData;
	
	public static DataObject generateObject(byte[] nData) {
		DataObject o = null;
		if (nData != null && nData.length == DataObject.DATA_LENGTH) {
			// Check if is valid,
			// Check the header and sum first
			if (nData[0] == DATA_HEADER) {
				// Calculate the sum
				int sum = 0;
				for (int i = 0; i < DataObject.DATA_LENGTH - 1; i++) {
					sum += nData[i];
				}
				// the sum is byte's sum
				sum = sum & 0xFF;
				if (nData[DATA_LENGTH - 1] == (byte) sum) {
					o = new DataObject();
					o.mDataType = nData[3];
					o.mProtocolVersion = nData[1];
					o.mHardwareVersion = nData[2];
					o.mData = nData;
				}
			}
		}
		return o;
	}
}
