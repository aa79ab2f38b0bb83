/*
 * Keeps the most recently created instance of this activity in a static field during onCreate, so
 * code without its own Context can get one from getContext(). Before the first onCreate,
 * getContext() returns null.
 */
package com.norvira.cpp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the game engine's activity, which is not served: the app's launcher activity,
 * handing itself on to the Wi-Fi and Bluetooth bridges through getContext().
 */
public class AppActivity extends Activity {

	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
