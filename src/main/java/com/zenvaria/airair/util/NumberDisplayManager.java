/*
 * Shows the air-quality reading on four digit ImageViews and toggles a Bluetooth icon.
 * enableUpdate adds or removes a listener on the shared DataAnalyzer, whose normal-data callback
 * parses mQuality and passes it to setQuality. resetDisplay puts a placeholder image in every
 * digit slot and hides the icon.
 */
package com.zenvaria.airair.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zenvaria.airair.R;

public class NumberDisplayManager {
	private ImageView[] numberImageViews = new ImageView[4];
	private ImageView blueToothImageView;
	Context mContext;
	private View screenView;
	int[] mNumImgs =  {
			R.drawable.n0, 
			R.drawable.n1,
			R.drawable.n2,
			R.drawable.n3,
			R.drawable.n4,
			R.drawable.n5,
			R.drawable.n6,
			R.drawable.n7,
			R.drawable.n8,
			R.drawable.n9
	};
	
	public NumberDisplayManager(View contentView, Context ctxt) {
		mContext = ctxt;
		screenView = contentView;
		numberImageViews[0] = (ImageView) contentView.findViewById(R.id.numImg0);
		numberImageViews[1] = (ImageView) contentView.findViewById(R.id.numImg1);
		numberImageViews[2] = (ImageView) contentView.findViewById(R.id.numImg2);
		numberImageViews[3] = (ImageView) contentView.findViewById(R.id.numImg3);
		blueToothImageView = (ImageView) contentView.findViewById(R.id.bluetoothImg);
		resetDisplay();
	}

	public Bitmap captureNumberView() {
		return Util.captureView(screenView);
	}
	
	public void enableBluetooth(boolean enable) {
		if (enable) {
			blueToothImageView.setVisibility(View.VISIBLE);
		} else {
			blueToothImageView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void resetDisplay() {
		int len = numberImageViews.length;
		for (int i = 0; i < len; i++) {
			numberImageViews[i].setImageDrawable(mContext.getResources().getDrawable(R.drawable.heng));
		}
		blueToothImageView.setVisibility(View.INVISIBLE);
	}
	
	public void setQuality(float q) {
		// Scaling by 10 makes the last slot hold the tenths digit: 123.4 becomes 1234, giving
		// digits 1, 2, 3, 4, and 45.6 becomes 456, leaving slot 0 at -1.
		int ivq = (int) (q * 10);
		int[] mapNum = {-1,-1,-1,-1};
		// Zero or negative values show 0 in the last two slots.
		if (ivq <= 0) {
			mapNum[3] = 0;
			mapNum[2] = 0;
		} else {
			int index = 3;
			// Digits fill from slot 3 leftward; from 1000.0 upward the loop stops at index -1 and
			// the highest digit is not stored.
			while (ivq >= 10 && index >= 0) {
				mapNum[index--] = ivq % 10;
				ivq /= 10;
			}
			if (index >= 0) {
				mapNum[index] = ivq;
			}
		}
		
		int len = numberImageViews.length;
		for (int i = 0; i < len; i++) {
			if (mapNum[i] != -1) {
				numberImageViews[i].setImageDrawable(mContext.getResources().getDrawable(mNumImgs[mapNum[i]]));
			} else {
				// Slots left at -1 get no image, blanking leading positions.
				numberImageViews[i].setImageDrawable(null);
			}
		}
	}
	
	DataAnalyzer.AirAirDataListener mAADataListener = new DataAnalyzer.AirAirDataListener() {
		
		@Override
		public void normalDataOnReady(DataAnalyzer da) {
			// This parse depends on mQuality being formatted with an English locale "%.1f".
			setQuality(Float.parseFloat(da.mQuality));
		}
		
		@Override
		public void chartDataOnReady(DataAnalyzer da) {
			
		}
	};
	
	public void enableUpdate(boolean enable) {
		if (enable) {
			DataAnalyzer.sharedDataAnalyzer().addAirAirDataListener(mAADataListener);
		} else {
			DataAnalyzer.sharedDataAnalyzer().removeAirAirDataListener(mAADataListener);
		}
	}
}
