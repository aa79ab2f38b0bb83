/*
 * Starts the app the way the launcher would and checks that the activity started is AppActivity,
 * in the expected package, and that it has stored itself as the shared context. The other tests
 * begin with launch().
 */
package com.norvira.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Launches the app as Android does: the package's launch intent, resolved from the manifest. */
	public static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			// Loads the class named in the manifest's launch intent. If that class cannot be
			// found, the calling test fails with an AssertionError.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs the activity through create, start and resume, so AppActivity.onCreate
			// has stored it before launch() returns.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void launcherStartsAppActivityAndHandsItOn() {
		Activity activity = launch();
		assertEquals("com.norvira.RobotGameApp", activity.getPackageName());
		assertEquals(AppActivity.class, activity.getClass());
		assertSame(activity, AppActivity.getContext());
	}
}
