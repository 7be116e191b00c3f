/*
 * Tests the first-run path. HomeActivity routes a launch to the tutorial or to the settings, and
 * offers a saved crash report once. The Tutorial screen animates in, then walks the user through
 * licence, fingerprint registration, usage access, a tip and start. Each press of the one button
 * does the first step not yet done. setUp restores the static sensor and fingerprint state that
 * tests share, and works on the real default preferences.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	/**
	 * Set fresh by setUp before each test.
	 */
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// withoutTheSensor... turns this static flag off, so it is turned back on here for every
		// test.
		Spass.sensorPresent = true;
		SpassFingerprint.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Starts HomeActivity with the package's own launch intent, as a launcher would, and runs it
	 * through to resumed.
	 */
	Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	/**
	 * Pops the next activity start from the application's queue, so each call consumes one entry;
	 * with none queued it fails on the null intent.
	 */
	String nextScreen() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Sends a real down and up at point (1,1) instead of performClick, so any touch listener on
	 * the button sees the press, then idles so work the press posts has run before asserting.
	 */
	static void press(Activity tutorial) {
		Button button = tutorial.findViewById(R.id.button2);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		GestureDetectorTest.idle(0);
	}

	static String label(Activity tutorial) {
		return ((Button) tutorial.findViewById(R.id.button2)).getText().toString();
	}

	@Test
	public void firstLaunchOpensTheTutorialAndOnceSetupIsDoneTheSettings() {
		// With empty preferences the home screen finishes at once and hands over to the tutorial;
		// only "tut_4", which the final tutorial step sets, routes to the settings instead.
		assertTrue(launch().isFinishing());
		assertEquals(Tutorial.class.getName(), nextScreen());
		prefs.edit().putBoolean("tut_4", true).commit();
		launch();
		assertEquals(SettingsHome.class.getName(), nextScreen());
	}

	@Test
	public void aCrashReportIsOfferedForMailingAtLaunchOnce() throws Exception {
		// Mode 0 is MODE_PRIVATE: the trace sits in the app's own files, where the launch looks
		// for it.
		FileOutputStream out = app.openFileOutput("stack.trace", 0);
		out.write("java.lang.RuntimeException: boom".getBytes());
		out.close();
		launch();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("RuntimeException: boom"));
		// The chooser is queued before the tutorial, so the report is offered first and the
		// tutorial opens beneath it.
		assertEquals("the screen opens under it", Tutorial.class.getName(), nextScreen());
		// The second launch queues only the tutorial screen; the empty queue after it shows the
		// same report is not offered twice.
		launch();
		nextScreen();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theIntroAnimatesInAndTheButtonNamesTheFirstStep() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		View button = tutorial.findViewById(R.id.button2);
		assertEquals(0f, button.getAlpha(), 0f);
		// By 7000 ms the intro has ended: the button, at alpha 0 on creation, is visible and fully
		// opaque.
		GestureDetectorTest.idle(7000);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(1f, button.getAlpha(), 0f);
		assertEquals(1f, tutorial.findViewById(R.id.imageView2).getAlpha(), 0f);
		assertEquals(app.getString(R.string.tut_init), label(tutorial));
	}

	@Test
	public void eachPressDoesTheFirstStepNotYetDoneUntilStart() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		press(tutorial);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GestureDetectorTest.idle(0);
		assertTrue(prefs.getBoolean("eula", false));
		assertEquals(app.getString(R.string.tut_register), label(tutorial));

		// The fingerprint state is static, so a new SpassFingerprint sees the finger this press
		// registered.
		press(tutorial);
		assertTrue(new SpassFingerprint(app).hasRegisteredFinger());
		assertEquals(app.getString(R.string.tut_activate), label(tutorial));

		press(tutorial);
		ShadowActivity.IntentForResult access = shadowOf(tutorial).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, access.intent.getAction());
		// The test pins request code 102, so the result delivered below is matched to the
		// usage-access step.
		assertEquals(102, access.requestCode);
		assertEquals(app.getString(R.string.tut_access), ShadowToast.getTextOfLatestToast());
		// Access is granted before the result arrives, so the tutorial finds it granted on return
		// and moves on to "tut_ok".
		HelperTest.grantUsageAccess();
		shadowOf(tutorial).receiveResult(access.intent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.tut_ok), label(tutorial));
		GestureDetectorTest.idle(600);
		assertEquals("the tip shows", 1f, tutorial.findViewById(R.id.tip).getScaleX(), 0f);

		press(tutorial);
		assertEquals(app.getString(R.string.tut_start), label(tutorial));
		assertFalse(tutorial.isFinishing());

		// The last press writes "prefRunning" and "tut_4", the flag launch routing reads, starts
		// GestureDetector and closes the tutorial.
		press(tutorial);
		assertTrue(prefs.getBoolean("prefRunning", false));
		assertTrue(prefs.getBoolean("tut_4", false));
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void refusingTheEulaLeavesItUnsetAndTheStepStays() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		press(tutorial);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GestureDetectorTest.idle(0);
		assertFalse(eula.isShowing());
		// Refusing must leave the key absent, not false, so the licence is asked again on the next
		// press.
		assertFalse(prefs.contains("eula"));
		assertEquals(app.getString(R.string.tut_init), label(tutorial));
	}

	@Test
	public void withoutTheSensorTheFirstPressClosesTheTutorialAndSetsNothing() {
		// Set before building, since the tutorial decides at creation whether the sensor exists
		// and labels its button with "tut_samsung".
		Spass.sensorPresent = false;
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		assertEquals(app.getString(R.string.tut_samsung), label(tutorial));
		press(tutorial);
		assertTrue(tutorial.isFinishing());
		// The only press just closes the screen: no preference is written and no service starts.
		assertTrue(prefs.getAll().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
