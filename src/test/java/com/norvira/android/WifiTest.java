/*
 * Checks that Wifi.getWifiName reports the connected SSID while Wi-Fi is enabled and otherwise
 * keeps the last name it saw, starting from an empty string before any name was seen.
 */
package com.norvira.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norvira.cpp.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/** Joins a network; a null SSID leaves the platform's "<unknown ssid>". */
	private static void join(WifiManager wifi, String ssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(wifi).setConnectionInfo(info);
	}

	@Test
	public void wifiNameIsTheConnectedSsidElseTheLastOneFound() {
		WifiManager wifi = (WifiManager) StartTest.launch().getSystemService(Context.WIFI_SERVICE);
		join(wifi, "RobotLab", 3);
		wifi.setWifiEnabled(false);
		// Wi-Fi is off before any name was read, so there is nothing to fall back on and the
		// result is empty.
		assertEquals("", Wifi.getWifiName());

		wifi.setWifiEnabled(true);
		assertEquals("RobotLab", Wifi.getWifiName());

		join(wifi, null, 3);
		assertEquals("<unknown ssid>", wifi.getConnectionInfo().getSSID());
		// The platform's unknown-SSID text is not taken as a name, so the last real one stays.
		assertEquals("RobotLab", Wifi.getWifiName());

		join(wifi, "Other", -1);
		// A network id of -1 is ignored even though an SSID is set.
		assertEquals("RobotLab", Wifi.getWifiName());

		join(wifi, "Other", 4);
		wifi.setWifiEnabled(false);
		// "Other" was never read while Wi-Fi was on, so disabling it keeps "RobotLab".
		assertEquals("RobotLab", Wifi.getWifiName());
	}
}
