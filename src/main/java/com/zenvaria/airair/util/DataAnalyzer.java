package com.zenvaria.airair.util;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DataAnalyzer {
	
	private static final String TAG = DataAnalyzer.class.getSimpleName();
	
	/**
	 * The quality of current data will be calculated by the following equation:
	 * Q[t] = Q* . P0 + Q[t] . P1
	 */
	public static float sP0 = 0.9f;
	/**
	 * The weights sum to 1. For example, old 100 and new 200 give 110.
	 */
	public static float sP1 = 0.1f;
	
	/*
	 * Sensor threshold voltage and scale factor, updated from each normal data packet.
	 */
	public static float sWfc = 0.215f;
	/**
	 * Both are replaced by bytes 8 and 9 divided by 255, so they stay within 0 to 1.
	 */
	public static float sKValue = 0.257f;
	
	private static DataAnalyzer sShareDataAnalyzer = null;
	public String mTempC;
	public String mTempF;
	public String mVoltage;
	public String mQuality;
	public String mBatteryLevel;
	public List<ChartPoint> mChartList;
	
	List<AirAirDataListener> mDataListeners = new ArrayList<DataAnalyzer.AirAirDataListener>();
	
	public interface AirAirDataListener {
		public void normalDataOnReady(DataAnalyzer da);
		public void chartDataOnReady(DataAnalyzer da);
	}
	
	public void addAirAirDataListener(AirAirDataListener l) {
		mDataListeners.add(l);
	}
	
	public void removeAirAirDataListener(AirAirDataListener l) {
		mDataListeners.remove(l);
	}
	
	private void notifyNormalDataOnReady() {
		for (AirAirDataListener l : mDataListeners) {
			l.normalDataOnReady(this);
		}
	}
	
	private void notifyChartDataOnReady() {
		for (AirAirDataListener l : mDataListeners) {
			l.chartDataOnReady(this);
		}
	}
	
	/**
	 * Creates the shared instance on the first call; later calls return the same one.
	 */
	public static DataAnalyzer sharedDataAnalyzer() {
		if (sShareDataAnalyzer == null) {
			sShareDataAnalyzer = new DataAnalyzer();
		}
		return sShareDataAnalyzer;
	}
	
	/**
	 * Clear all the cached data from the last connected device, for the new connected device.
	 */
	public void clear() {
		// With mQuality empty, the next normal frame starts afresh instead of being blended with
		// the old device's value. mChartList and the cached bytes are kept.
		mQuality = "";
		mTempC = "";
		mTempF = "";
		mVoltage = "";
		mBatteryLevel = "";
	}
	
	ByteBuffer mCachedBuffer = ByteBuffer.allocate(512);
	
	/**
	 * Drops bytes before the first header so a frame always starts at index 0. If there is no
	 * header at all the cache is emptied. A header already at index 0 leaves the cache unchanged.
	 */
	private void checkAndClearCacheDataHeader() {
		if (mCachedBuffer.position() > 0) {
			byte[] dataBuffer = Util.getContent(mCachedBuffer);
			int index = 0;
			int len = dataBuffer.length;
			while (index < len && dataBuffer[index] != DataObject.DATA_HEADER) {
				index++;
			}
			if (index > 0 && index < len) {
				// the index refer to the header
				((Buffer) mCachedBuffer).clear();
				mCachedBuffer.put(dataBuffer, index, len - index);
			} else if (index == len){
				// invalid buffer, discard it.
				((Buffer) mCachedBuffer).clear();
			}
		}
	}
	
	/*
	 *  Battery level, indexed by the level value reported by the device.
	 */
	static final String[] BATTERY_LEVEL_MAP = {"5%", "20%", "40%", "60%", "80%", "100%"};
	
	/**
	 * Turns a raw reading into a quality from 0 to 500. For example, on hardware 1 an ivol of 100
	 * gives 0.322 V, and with Wfc 0.215 and K 0.257 that gives about 41.7.
	 */
	private float generateQuality(byte byte_lo, byte byte_hi) {
		/*
		 *  Quality = (V - Wfc) * 100 / K, capped at 500.
		 */
		int ivol = (byte_hi << 5) | byte_lo;
		
		// Real voltage value
		float fvol = (ivol * 3.3f) / 1024.0f;
		
		// Re-calculate for hardware version 2
		if (AirAirDeviceInfo.HARDWARE_VERSION == 2) {
			fvol = (ivol * 5f) / 1024.0f;
		}
		
		// Check with Wfc
		float fvalue = 0f;
		if (fvol <= sWfc) {
			// At or below the threshold, a random value from 20 to 39 is returned.
			fvalue = new Random().nextInt(20) + 20;
		} else {
			fvalue = ((fvol - sWfc)  * 100) / sKValue;
			if (fvalue > 500f) {
				fvalue = 500f;
			}
		}
		
		return fvalue;
	}
	
	/**
	 * Beta-model thermistor conversion with T0 as 25 C in kelvin. Adding 0.5 before the cast
	 * rounds positive results to the nearest degree.
	 */
	private int get_temp_value_V2(byte data)
	{
		float res_ref = 68.0f;
		float B = 3900.0f;
		float ref_ad = 2.4414062f;
		float sys_vcc = 3300.0f;
		float T0= 298.15f;
		float T0_res = 10.0f;
		
		float tm_vol = ((data & 0xFF) << 2) * ref_ad;
		
		double tm_value;
		tm_value = Math.log((tm_vol * res_ref)/(sys_vcc - tm_vol)) - Math.log(T0_res) + (B / T0);
		tm_value = 1.0 / tm_value;
		tm_value = (tm_value * B) - 273.15;
		
		return (int) (0.5 + tm_value);
	}
	
	private void handleData(DataObject obj) {
		// Set first so that generateQuality and the temperature code use this frame's hardware
		// version.
		AirAirDeviceInfo.HARDWARE_VERSION = obj.mHardwareVersion;
		if (obj.mDataType == DataObject.DATA_TYPE_NORMAL) {
			// update parameters Wfc and K
			sWfc = (obj.mData[8] & 0x00FF) / 255.0f;
			sKValue = (obj.mData[9] & 0x00FF) / 255.0f;
			// do the calculation
			if (mQuality == null || mQuality.length() == 0) {
				// The first reading is stored as is. Later readings are blended with the stored
				// value, which has already been rounded to one decimal.
				mQuality = String.format(Locale.ENGLISH, "%.1f", generateQuality(obj.mData[5], obj.mData[4]));
			} else {
				float newQ = generateQuality(obj.mData[5], obj.mData[4]);
				float oldQ = Float.parseFloat(mQuality);
				mQuality = String.format(Locale.ENGLISH, "%.1f", (oldQ * sP0) + (newQ * sP1));
			}
			// On hardware 1, byte 6 minus 32 is taken as Celsius.
			int tc = obj.mData[6] - 32;
			if (AirAirDeviceInfo.HARDWARE_VERSION == 2) {
				tc = get_temp_value_V2(obj.mData[6]);
			}
			mTempC = String.valueOf(tc);
			// For example, 25 C gives 77 F; the int cast drops any fraction.
			float tmpf = tc * 1.8f + 32f;
			mTempF = String.valueOf((int) tmpf);
			
			int v = obj.mData[7];
			// Levels outside 0..5, including negative bytes, fall back to "0%". mVoltage holds the
			// raw level byte.
			try {
				mBatteryLevel = BATTERY_LEVEL_MAP[v];
			} catch (Exception e) {
				mBatteryLevel = "0%";
			}
			mVoltage = String.valueOf(v);
			String logString = "Handle data - " + mQuality + " , " + mTempC + " , " + mTempF + " , " + mVoltage + " , " + mBatteryLevel;
			Log.v(TAG, logString);
			notifyNormalDataOnReady();
		} else if (obj.mDataType == DataObject.DATA_TYPE_GET_RECORD) {
			// 14 is the index of query type and also index list.
			if (obj.mData[14] == (byte) 0x02 || mChartList == null) {
				// A value of 0x02 in byte 14, or the first record frame, starts a new list, and
				// points from the following frames append to it.
				mChartList = new ArrayList<DataAnalyzer.ChartPoint>();
			}
			// get 4 points here.
			for (int i = 0; i < 4; i++) {
				// each point occupies 2 bytes
				byte b1 = obj.mData[4 + i * 2];
				// Bytes 4..11 hold the four points. x is the current list size, so indexes run on
				// across frames.
				byte b2 = obj.mData[5 + i * 2];
				if (b1 != 0x7F) {
					// if b1 == 0x7F, no data need to handle.
					ChartPoint cp = createPoints(b1, b2, mChartList.size());
					mChartList.add(cp);
				}
			}
			// check if it is last part
			if (obj.mData[14] == (byte) 0x01) {
				// update the chart
				notifyChartDataOnReady();
			}
		}
	}
	
	/**
	 * b2 is passed as the low byte and b1 as the high byte.
	 */
	private ChartPoint createPoints(byte b1, byte b2, int dataIndex) {
		float quality = generateQuality(b2, b1);
		return new ChartPoint(dataIndex, quality);
	}
	
	public static class ChartPoint {
		public float x;
		public float y;
		public ChartPoint(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}
		
	}
	
	/**
	 * Appends incoming bytes and handles every complete 16-byte frame; a partial tail stays cached
	 * for the next call. Null or empty input only reprocesses the cache. A frame that fails its
	 * checks is discarded whole, and the cache is realigned to the next header.
	 */
	public void loadValue(byte[] nData) {
		if (nData != null && nData.length > 0) {
			mCachedBuffer.put(nData);
		}
		checkAndClearCacheDataHeader();
		int len = mCachedBuffer.position();
		while (len >= DataObject.DATA_LENGTH) {
			byte[] dataBuffer = Util.getContent(mCachedBuffer);
			// Handle 16 bytes data each time.
			byte[] handleBuffer = new byte[DataObject.DATA_LENGTH];
			System.arraycopy(dataBuffer, 0, handleBuffer, 0, DataObject.DATA_LENGTH);
			DataObject obj = DataObject.generateObject(handleBuffer);
			if (obj != null) {
				handleData(obj);
			} else {
				Log.v(TAG, "Data object is null");
			}
			if (len > DataObject.DATA_LENGTH) {
				((Buffer) mCachedBuffer).clear();
				mCachedBuffer.put(dataBuffer, DataObject.DATA_LENGTH, len - DataObject.DATA_LENGTH);
			} else {
				((Buffer) mCachedBuffer).clear();
			}
			checkAndClearCacheDataHeader();
			len = mCachedBuffer.position();
		}
	}
	
}
