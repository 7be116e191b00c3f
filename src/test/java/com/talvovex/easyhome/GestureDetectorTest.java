/*
 * Robolectric tests of the GestureDetector service. setUp turns "prefRunning" on and reports the
 * sensor present with a registered finger. startService creates the service and sends it one start
 * command. A touch is the identify listener's onStarted, and delays are checked by advancing the
 * main looper, with a real sleep added where wall-clock time matters. The tests cover arming, the
 * tap delay, double touches, each action number, vibration, blocking windows, the lock screen, the
 * notification, the pro check, stopping and the bound client. tearDown destroys the service unless
 * it stopped itself.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

	Application app;
	SharedPreferences prefs;
	ServiceController<GestureDetector> controller;
	GestureDetector service;

	@Before
	public void setUp() {
		Spass.sensorPresent = true;
		SpassFingerprint.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("prefRunning", true).commit();
		new SpassFingerprint(app).registerFinger(app, () -> { });
	}

	@After
	public void tearDown() {
		// The stop test destroys the service itself once it has stopped, so this skips a second
		// destroy.
		if (controller != null && !shadowOf(service).isStoppedBySelf()) {
			controller.destroy();
		}
	}

	void startService() {
		// Start flags 0 and start id 1.
		controller = Robolectric.buildService(GestureDetector.class).create().startCommand(0, 1);
		service = controller.get();
		idle(0);
	}

	static void idle(long millis) {
		// Moves the paused main looper's clock forward by millis and runs the tasks that come due;
		// idle(0) runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch() {
		// This throws if the sensor is not armed, since identifyListener() is then null.
		SpassFingerprint.identifyListener().onStarted();
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	String lastBroadcast() {
		// Gives "action:extra" for the newest broadcast, e.g. "com.talvovex.easyhome:back", or
		// null if none was sent. Clearing the list means each call sees only broadcasts sent since
		// the last one.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
		shadowOf(app).clearBroadcastIntents();
		return last == null ? null : last.getAction() + ":" + last.getStringExtra("Action");
	}

	void activateAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DevAdminRec.class));
	}

	boolean screenLocked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	@Test
	public void armsTheSensorWithARegisteredFingerAndStaysArmedAfterATouch() {
		startService();
		assertNotNull(SpassFingerprint.identifyListener());
		touch();
		idle(1000);
		assertNotNull(SpassFingerprint.identifyListener());
		// The identify session is cut after 19 s and restarted at once.
		idle(19000);
		assertNotNull(SpassFingerprint.identifyListener());
	}

	@Test
	public void saysSoWithoutARegisteredFinger() {
		SpassFingerprint.reset();
		startService();
		assertNull(SpassFingerprint.identifyListener());
		assertEquals("Please register finger to use the app!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTouchRunsTheSingleActionAfterTheTapDelay() {
		startService();
		touch();
		// The single action waits 300 ms for a possible second touch: nothing at 299 ms, home at
		// 300 ms.
		idle(299);
		assertNull(nextActivity());
		idle(1);
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void speedModeRunsTheSingleActionAtOnce() {
		// In speed mode the action starts inside touch(), with no idle needed.
		prefs.edit().putBoolean("prefSpeedModus", true).commit();
		startService();
		touch();
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void twoQuickTouchesRunTheLongActionInsteadOfTheSingleOne() {
		prefs.edit().putString("prefLongActions", "11").commit();
		startService();
		touch();
		// The second touch falls inside the double-touch window, so action "11" runs as a
		// broadcast instead of home.
		touch();
		idle(1000);
		assertNull(nextActivity());
		assertEquals("com.talvovex.easyhome:back", lastBroadcast());
	}

	@Test
	public void touchesFurtherApartThan600msAreTwoSingleActions() throws InterruptedException {
		prefs.edit().putString("prefShortAction", "7").putString("prefLongActions", "11").commit();
		startService();
		touch();
		idle(400);
		assertEquals("com.talvovex.easyhome:recent", lastBroadcast());
		// The gap comes from a real sleep as well as looper time, so it passes 600 ms on either
		// clock.
		Thread.sleep(650);
		touch();
		idle(400);
		assertEquals("com.talvovex.easyhome:recent", lastBroadcast());
	}

	@Test
	public void eachActionReachesItsResult() {
		startService();
		prefs.edit().putString("prefShortAction", "2").commit();
		// startTouchAction runs the single action directly, with no tap delay. Action "2" both
		// starts home and closes system dialogs.
		service.startTouchAction();
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS + ":null", lastBroadcast());

		prefs.edit().putString("prefShortAction", "4").commit();
		service.startTouchAction();
		assertEquals("com.google.android.googlequicksearchbox.SearchActivity", nextActivity().getComponent().getClassName());

		prefs.edit().putString("prefShortAction", "5").commit();
		service.startTouchAction();
		assertEquals("android.media.action.STILL_IMAGE_CAMERA", nextActivity().getAction());

		prefs.edit().putString("prefShortAction", "12").commit();
		service.startTouchAction();
		assertEquals("android.speech.action.WEB_SEARCH", nextActivity().getAction());

		// Action "1" starts nothing and broadcasts nothing.
		prefs.edit().putString("prefShortAction", "1").commit();
		service.startTouchAction();
		assertNull(nextActivity());
		assertNull(lastBroadcast());

		// Action "3" locks the screen only after the admin is active.
		prefs.edit().putString("prefShortAction", "3").commit();
		service.startTouchAction();
		assertFalse("screen off needs the device admin", screenLocked());
		activateAdmin();
		service.startTouchAction();
		assertTrue(screenLocked());
	}

	@Test
	public void vibratesAsThePreferenceSays() {
		// A vibration set holding "1" vibrates on a touch for seekVibrIntense milliseconds, here
		// 40.
		prefs.edit().putStringSet("prefVibration", new HashSet<>(Arrays.asList("1"))).putInt("seekVibrIntense", 40).commit();
		startService();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		touch();
		// The vibration comes at the touch itself, before the 300 ms delay.
		assertEquals(40, shadowOf(vibrator).getMilliseconds());
		prefs.edit().putStringSet("prefVibration", new HashSet<>(Arrays.asList("2"))).putInt("seekVibrIntense", 60).commit();
		touch();
		assertEquals("value 2 is for long actions only", 40, shadowOf(vibrator).getMilliseconds());
		// This second touch follows the first within the double-touch window, so after the idle
		// the long action runs and vibrates for the new 60 ms.
		idle(1000);
		assertEquals(60, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void blocksActionsAfterSystemKeysUnlockingAndDuringACall() {
		startService();
		// A home-key close blocks actions for a while: blocked at once, free again by 1500 ms.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle(0);
		service.startTouchAction();
		assertNull(nextActivity());
		idle(1500);
		service.startTouchAction();
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));

		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		idle(0);
		service.startTouchAction();
		assertNull(nextActivity());
		idle(700);
		service.startTouchAction();
		assertNotNull(nextActivity());

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(0);
		service.startTouchAction();
		assertNull(nextActivity());
		idle(750);
		service.startTouchAction();
		assertNotNull(nextActivity());

		// While the phone rings, actions are refused.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		service.startTouchAction();
		assertNull(nextActivity());
	}

	@Test
	public void blocksActionsRightAfterALongAction() {
		// Long action "3" turns the screen off and blocks actions for exactly 1 s: refused at 999
		// ms, run at 1000 ms.
		prefs.edit().putString("prefLongActions", "3").commit();
		activateAdmin();
		startService();
		service.startTouchActionLong();
		assertTrue(screenLocked());
		idle(999);
		service.startTouchAction();
		assertNull("screen off blocks for 1 s", nextActivity());
		idle(1);
		service.startTouchAction();
		assertNotNull(nextActivity());
	}

	@Test
	public void onTheLockScreenATouchOnlyTurnsTheScreenOffWithPrefLockLock() {
		activateAdmin();
		startService();
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard now reports restricted input, so the service treats touches as coming from
		// the lock screen.
		shadowOf(km).setInRestrictedInputMode(true);
		touch();
		idle(1000);
		assertFalse(screenLocked());
		assertNull(nextActivity());
		// Without prefLockLock, a screen-on broadcast does not re-arm the sensor.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		assertNull("the sensor stays off on the lock screen", SpassFingerprint.identifyListener());

		prefs.edit().putBoolean("prefLockLock", true).commit();
		// With prefLockLock on, screen-on arms the sensor again, which touch() needs; the touch
		// then turns the screen off at once and starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		touch();
		assertTrue(screenLocked());
		idle(1000);
		assertNull(nextActivity());
	}

	@Test
	public void showsTheNotificationAndRemovesItWhenSwitchedOff() throws Exception {
		startService();
		// Without pro, the foreground notification shows pref_memory and opens the pro store
		// listing.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.pref_memory), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("market://details?id=com.talvovex.easyhome.pro",
				shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		// Turning prefNotific off stops the foreground state and removes the notification; turning
		// it on again with pro present posts a new one that opens SettingsHome.
		prefs.edit().putBoolean("prefNotific", false).commit();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());

		installPro("same");
		prefs.edit().putBoolean("prefNotific", true).commit();
		notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(SettingsHome.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Gives the app a signature and installs the pro package. "same" gives the pro package an
	 * identical signature, and any other argument gives it a different one.
	 */
	static void installPro(String proSignature) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		own.signatures = new Signature[] {new Signature("0a0b")};
		PackageInfo pro = new PackageInfo();
		pro.packageName = Helper.PACKAGE_NAME_PRO;
		pro.signatures = new Signature[] {new Signature(proSignature.equals("same") ? "0a0b" : "0c0d")};
		shadowOf(app.getPackageManager()).installPackage(pro);
	}

	@Test
	public void proCheckNeedsTheProPackageUnderTheSameSignature() {
		startService();
		// Both the service and Helper report pro only once the pro package with the matching
		// signature is installed.
		assertFalse(service.isAnim());
		assertFalse(Helper.isAnim(app));
		installPro("other");
		assertFalse(service.isAnim());
		installPro("same");
		assertTrue(service.isAnim());
		assertTrue(Helper.isAnim(app));
	}

	@Test
	public void stops700msAfterPrefRunningGoesOffAndCleansUp() throws InterruptedException {
		// com.a is excluded and came forward 1 s ago; com.b comes forward 2 s from now.
		// waitFor(false) checks that the sensor is off before the switch is turned off.
		prefs.edit().putString("excludeList", "com.a").commit();
		HelperTest.cameForward("com.a", 1);
		HelperTest.cameForward("com.b", -2);
		startService();
		assertTrue(ExcludeAppsListTest.waitFor(false));
		prefs.edit().putBoolean("prefRunning", false).commit();
		// The service stops itself 700 ms after "prefRunning" goes off: not at 699 ms, but at 700
		// ms.
		idle(699);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertTrue(shadowOf(service).isForegroundStopped());
		// No receiver for screen-on is left once the service is destroyed.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
		// The real sleep lets com.b's future event arrive; a running service would re-arm the
		// sensor on it, but this one stays off.
		Thread.sleep(2500);
		idle(0);
		assertNull("another app in front arms nothing once stopped", SpassFingerprint.identifyListener());
	}

	@Test
	public void boundClientsUnlockAndShowTheOverlay() {
		startService();
		// Bound clients get the service instance itself through LocalBinder.
		GestureDetector bound = ((GestureDetector.LocalBinder) service.onBind(new Intent())).getService();
		bound.unlock();
		Intent started = nextActivity();
		assertEquals(AppNew.class.getName(), started.getComponent().getClassName());

		bound.showOverlay();
		View overlay = bound.mApp;
		assertTrue(overlay.isShown());
		// A touch down on the overlay hides it within 500 ms.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
