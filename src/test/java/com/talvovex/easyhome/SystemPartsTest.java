/*
 * Checks that the app's system-level parts reach Android correctly. Touch actions picked in
 * preferences must arrive at the accessibility service as global actions. Broadcasts from another
 * package, or with no "Action" extra, must be ignored. The unlock screen must show over the
 * keyguard and close a fixed delay after the user unlocks.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SystemPartsTest {

	@Test
	public void touchActionsReachTheAccessibilityServiceAsGlobalActions() {
		// The sensor flag and the fingerprint state are static, so each test sets them again
		// rather than trusting what an earlier test left.
		Spass.sensorPresent = true;
		SpassFingerprint.reset();
		Application app = RuntimeEnvironment.getApplication();
		// The service is set up first; its shadow records every performGlobalAction call that the
		// detector's touch actions lead to.
		GestureService system = Robolectric.setupService(GestureService.class);
		GestureDetector detector = Robolectric.setupService(GestureDetector.class);
		for (String action : new String[] {"7", "8", "9", "10", "11"}) {
			// commit writes synchronously, so each startTouchAction reads the value just stored:
			// "7" through "11" must give the five actions in the asserted order.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefShortAction", action).commit();
			detector.startTouchAction();
		}
		GestureDetectorTest.idle(0);
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
				AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
				AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(system).getGlobalActionsPerformed());
		detector.onDestroy();
	}

	@Test
	public void systemActionsIgnoreOtherAppsAndBroadcastsWithoutAnAction() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GestureService system = Robolectric.setupService(GestureService.class);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The intent carries the "power" action but is sent from the other package's context, so
		// it must be rejected by sender.
		app.createPackageContext("com.other", 0).sendBroadcast(new Intent("com.talvovex.easyhome").putExtra("Action", "power"));
		// Sent from the app itself but with no "Action" extra, so it must be rejected for lacking
		// one.
		app.sendBroadcast(new Intent("com.talvovex.easyhome"));
		GestureDetectorTest.idle(0);
		assertTrue(shadowOf(system).getGlobalActionsPerformed().isEmpty());
	}

	@Test
	public void unlockScreenShowsOverTheKeyguardAndClosesAfterTheUserIsPresent() {
		AppNew screen = Robolectric.buildActivity(AppNew.class).setup().get();
		// The flags are read right after setup, so they must be set during creation.
		int flags = screen.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		GestureDetectorTest.idle(800);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Splitting the wait into 449 and 1 pins the close to exactly the 450th millisecond after
		// the user-present broadcast.
		GestureDetectorTest.idle(449);
		assertFalse(screen.isFinishing());
		GestureDetectorTest.idle(1);
		assertTrue(screen.isFinishing());
	}
}
