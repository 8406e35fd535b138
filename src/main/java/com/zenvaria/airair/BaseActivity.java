package com.zenvaria.airair;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class BaseActivity extends Activity {
	public static final String ACTION_AA_DISCONNECT = "ACTION_AA_DISCONNECT";
	public static final String ACTION_AA_CMD_SET_RECORD_POINTS = "ACTION_AA_CMD_SET_RECORD_POINTS";
	public static final String ACTION_AA_CMD_REQUEST_POINTS = "ACTION_AA_CMD_REQUEST_POINTS";
	// Sent by BluetoothLeService when the link comes up or goes down; AirAirDeviceInfo.isConnected tells which.
	public static final String ACTION_AA_CONNECTION_CHANGED = "ACTION_AA_CONNECTION_CHANGED";

	/**
	 * Static so that every activity sees the same flag. A disconnect posted by one activity's
	 * onPause is cancelled when any other activity resumes within the delay.
	 */
	static boolean isInBackground = false;
	
	Handler mHandler = new Handler(); 
	// Disconnects the device if the app is still in the background after the delay
	Runnable mRunnable = new Runnable() {
	   @Override
	   public void run() {
	      if(isInBackground){
	    	  broadcastCMD(ACTION_AA_DISCONNECT);
	      }
	   }
	};
	
	void broadcastCMD(String action){
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isInBackground = false;
		try {
			mHandler.removeCallbacks(mRunnable);	
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isInBackground = true;
		
		// Delay of 2000 ms, so moving between activities does not disconnect the device.
		mHandler.postDelayed(mRunnable, 2000);  
	}
}
