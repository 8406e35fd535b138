/*
 * End-to-end check of the launcher screen running real BluetoothLeService code against the Sensor
 * helper. The activity starts the service, a frame from the sensor reaches the four digit images,
 * and a disconnect from the device hides the Bluetooth indicator. The service is built and started
 * by hand, because Robolectric only records startService calls and does not run the service.
 */
package com.zenvaria.airair;

import static com.zenvaria.airair.Frames.frame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.zenvaria.airair.service.BluetoothLeService;
import com.zenvaria.airair.util.AirAirDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherShowsQualityAndLinkAndOpensDetail() {
		AirAirDeviceInfo.isConnected = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest's launcher entry is HomeActivity.
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		View bluetooth = a.findViewById(R.id.bluetoothImg);
		assertEquals(View.INVISIBLE, bluetooth.getVisibility());

		Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
		Sensor sensor = Sensor.connect();
		assertEquals(View.VISIBLE, bluetooth.getVisibility());
		// ivol 12 << 5 | 16 = 400 gives 128.9
		sensor.send(frame(1, 0xA1, 12, 16, 57, 3, 0, 255));
		// numImg0 to numImg3 show the digits of 128.9 from left to right, without the point.
		int[] ids = {R.id.numImg0, R.id.numImg1, R.id.numImg2, R.id.numImg3};
		int[] digits = {R.drawable.n1, R.drawable.n2, R.drawable.n8, R.drawable.n9};
		for (int i = 0; i < 4; i++) {
			ImageView digit = a.findViewById(ids[i]);
			assertEquals(digits[i], shadowOf(digit.getDrawable()).getCreatedFromResId());
		}
		// The shadow calls the service's disconnect callback, which posts closeLink; idle runs
		// that runnable and the broadcast that hides the indicator.
		shadowOf(sensor.mGatt).notifyDisconnection(sensor.mDevice.getAddress());
		Sensor.idle();
		assertEquals(View.INVISIBLE, bluetooth.getVisibility());

		a.moreAction(null);
		assertEquals(DetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.anim.from_middle, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
	}
}
