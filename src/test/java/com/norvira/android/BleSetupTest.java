/*
 * Checks BleBlueTooth's setup against the activity this test launches. With the adapter off,
 * initParameters keeps that activity as its context and asks for Bluetooth to be enabled. Once the
 * adapter is on, no further request is made. Without LE support, setup shows a toast and finishes
 * the activity.
 */
package com.norvira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.norvira.cpp.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Its own JVM: BleBlueTooth is first handed the activity that this test starts. */
@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {

	@Test
	public void setupTakesTheAdapterAsksToTurnBluetoothOnAndNeedsLe() {
		Activity app = StartTest.launch();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		BleBlueTooth.initParameters();
		// This holds only because nothing else in this JVM handed BleBlueTooth an activity first.
		assertSame(app, BleBlueTooth.context);
		assertFalse(BleBlueTooth.isBluetoothOn());
		IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);

		shadowOf(adapter).setEnabled(true);
		assertTrue(BleBlueTooth.isBluetoothOn());
		BleBlueTooth.openBlutoothSetting();
		// With Bluetooth already on, opening the setting starts no request.
		assertNull(shadowOf(app).getNextStartedActivityForResult());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		BleBlueTooth.initParameters();
		// Calling initParameters again after LE support is removed must show exactly this toast
		// text and finish the activity.
		assertEquals("该设备不支持低功耗蓝牙", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());
	}
}
