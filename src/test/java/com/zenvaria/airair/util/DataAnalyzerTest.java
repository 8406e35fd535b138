/*
 * Unit tests of DataAnalyzer on a fresh instance instead of the shared one, so no reading carries
 * over between tests; the listener counts how many normal and chart readings were announced. The
 * tests pin down framing (noise before a header, frames split across calls, bad checksums
 * dropped), the quality formula on both hardware versions with its blend of old and new readings,
 * and how 0xA2 record frames build the chart list.
 */
package com.zenvaria.airair.util;

import static com.zenvaria.airair.Frames.frame;
import static com.zenvaria.airair.Frames.normal;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAnalyzerTest {

	DataAnalyzer mAnalyzer = new DataAnalyzer();
	int mNormal, mChart;

	@Before
	public void listen() {
		mAnalyzer.addAirAirDataListener(new DataAnalyzer.AirAirDataListener() {
			public void normalDataOnReady(DataAnalyzer da) {
				mNormal++;
			}

			public void chartDataOnReady(DataAnalyzer da) {
				mChart++;
			}
		});
	}

	@Test
	public void splitNoisyFrameGivesReadingAndBadChecksumIsDropped() {
		byte[] f = normal();
		// Two noise bytes come before the header, followed by only the first 7 bytes of the frame,
		// so no reading is announced yet.
		mAnalyzer.loadValue(new byte[] {0x12, 0x34, f[0], f[1], f[2], f[3], f[4], f[5], f[6]});
		assertEquals(0, mNormal);
		// Bytes 7 to 15 complete the frame, and it is parsed at that point.
		mAnalyzer.loadValue(Arrays.copyOfRange(f, 7, 16));
		assertEquals(1, mNormal);
		// ivol = 3 << 5 | 4 = 100; 100 * 3.3 / 1024 = 0.3223 V; (0.3223 - 0) * 100 / 1 = 32.2
		assertEquals("32.2", mAnalyzer.mQuality);
		assertEquals("25", mAnalyzer.mTempC);
		assertEquals("77", mAnalyzer.mTempF);
		assertEquals("60%", mAnalyzer.mBatteryLevel);

		byte[] bad = frame(1, 0xA1, 0, 10, 60, 9, 0, 255);
		bad[15]++;
		mAnalyzer.loadValue(bad);
		// The corrupted frame changes neither the count nor the values.
		assertEquals(1, mNormal);
		assertEquals("32.2", mAnalyzer.mQuality);

		// ivol 10 gives 3.2227, blended: 32.2 * 0.9 + 3.2227 * 0.1 = 29.3; level 9 is out of the map
		mAnalyzer.loadValue(frame(1, 0xA1, 0, 10, 60, 9, 0, 255));
		assertEquals(2, mNormal);
		assertEquals("29.3", mAnalyzer.mQuality);
		assertEquals("28", mAnalyzer.mTempC);
		assertEquals("0%", mAnalyzer.mBatteryLevel);
	}

	@Test
	public void hardwareTwoSwitchesFormulas() {
		// 100 * 5 / 1024 = 0.4883 V gives 48.8; byte 43 on the thermistor gives 25.2 C, 11 C on hardware 1
		mAnalyzer.loadValue(frame(2, 0xA1, 3, 4, 43, 5, 0, 255));
		// The instance has no earlier reading, so 48.8 is used as is, without blending.
		assertEquals("48.8", mAnalyzer.mQuality);
		assertEquals("25", mAnalyzer.mTempC);
		assertEquals("77", mAnalyzer.mTempF);
		assertEquals("100%", mAnalyzer.mBatteryLevel);
	}

	@Test
	public void recordFramesBuildThePointList() {
		mAnalyzer.loadValue(normal());
		// 0x7F marks an empty point; byte 14 = 0x02 starts the list and 0x01 ends it
		mAnalyzer.loadValue(frame(1, 0xA2, 3, 4, 0x7F, 0, 0x7F, 0, 0x7F, 0, 0, 0, 0x02));
		// No chart event is sent until the end marker arrives.
		assertEquals(0, mChart);
		mAnalyzer.loadValue(frame(1, 0xA2, 0, 10, 3, 4, 0x7F, 0, 0x7F, 0, 0, 0, 0x01));
		assertEquals(1, mChart);
		assertEquals(3, mAnalyzer.mChartList.size());
		// Chart points keep the raw, unblended value: ivol 100 gives 32.2266 and ivol 10 gives
		// 3.2227; x is the point's index, and the 0x7F slots are skipped.
		float[] y = {32.2266f, 3.2227f, 32.2266f};
		for (int i = 0; i < 3; i++) {
			assertEquals(i, mAnalyzer.mChartList.get(i).x, 0f);
			assertEquals(y[i], mAnalyzer.mChartList.get(i).y, 0.001f);
		}
	}

	@Test
	public void firstRecordFrameWithoutStartMarkerStartsTheList() {
		// A record frame that carries only the end marker both starts and ends the list, with its
		// one point.
		mAnalyzer.loadValue(frame(1, 0xA2, 3, 4, 0x7F, 0, 0x7F, 0, 0x7F, 0, 0, 0, 0x01));
		assertEquals(1, mChart);
		assertEquals(1, mAnalyzer.mChartList.size());
	}
}
