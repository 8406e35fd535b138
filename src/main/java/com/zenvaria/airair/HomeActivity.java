/*
 * Home screen that shows the sensor's numbers through NumberDisplayManager and a Bluetooth
 * indicator, and opens DetailActivity. Each resume starts BluetoothLeService, turns display
 * updates on and listens for ACTION_AA_CONNECTION_CHANGED, and each pause undoes both. Broadcasts
 * sent while paused are missed, so onResume sets the indicator from AirAirDeviceInfo.isConnected
 * directly.
 */
package com.zenvaria.airair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.zenvaria.airair.service.BluetoothLeService;
import com.zenvaria.airair.util.AirAirDeviceInfo;
import com.zenvaria.airair.util.NumberDisplayManager;

public class HomeActivity extends BaseActivity {

	NumberDisplayManager mNumberDisplayManager;

	// Shows the Bluetooth indicator as BluetoothLeService brings the link up or down.
	BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries no extras; the service sets the static flag before sending it,
			// so reading the flag here gives the new state.
			mNumberDisplayManager.enableBluetooth(AirAirDeviceInfo.isConnected);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = View.inflate(this, R.layout.main_page, null);
		setContentView(contentView);
		mNumberDisplayManager = new NumberDisplayManager(contentView, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starting an already running service only calls onStartCommand again, and that scans only
		// when there is neither a link nor a running scan.
		startService(new Intent(this, BluetoothLeService.class));
		mNumberDisplayManager.enableUpdate(true);
		mNumberDisplayManager.enableBluetooth(AirAirDeviceInfo.isConnected);
		// Registered here and unregistered in onPause, so the two calls always come in pairs.
		registerReceiver(mConnectionReceiver, new IntentFilter(ACTION_AA_CONNECTION_CHANGED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mNumberDisplayManager.enableUpdate(false);
		unregisterReceiver(mConnectionReceiver);
	}

	public void moreAction(View v) {
		startActivity(new Intent(this, DetailActivity.class));
		overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
	}
}
