/*
 * Returns the SSID of the connected Wi-Fi network with any surrounding quotes removed and caches
 * it in _wifiName. When Wi-Fi is off, no network is associated, or the SSID reads "<unknown
 * ssid>", it returns the last cached name, which starts as an empty string.
 */
package com.norvira.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norvira.cpp.AppActivity;

public class Wifi {

	private static final String TAG = "Wifi";
	private static String _wifiName = "";
	
	public static String getWifiName() {
	    Context ctx = AppActivity.getContext();
	    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    if (wifiManager != null) {

	    	if (!wifiManager.isWifiEnabled()) {
	    		return _wifiName;
	    	}

	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        // A network id of -1 means no network is associated.
	        if (wifiInfo.getNetworkId() == -1) {
	        	return _wifiName;
	        }

	        String SSID = wifiInfo == null ?  null : wifiInfo.getSSID();
	        if(SSID != null && !SSID.equals("<unknown ssid>")) {
	            //有些设备获取的SSID是以双引号包括，有些则不带。统一处理去掉双引号  
	            if(SSID.startsWith("\"") && SSID.endsWith("\"")) {
	            	_wifiName = SSID.substring(1, SSID.length() - 1);
	            }
	            else {
	            	_wifiName = SSID;
	            }
	            Log.i(TAG, "getWifiName:" + _wifiName);
	        }
	    }
	    return _wifiName;
	}
}
