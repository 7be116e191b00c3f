/*
 * Robolectric tests of the excluded-apps screen. setUp installs two system packages that each have
 * a label and an icon, plus three launcher apps. open builds the screen with EXTRA_TITLE
 * "excludeList", which is the preference key it saves under, and then runs pending main-looper
 * work. Rows are found by their tag, which holds the package name. The tests cover the listing,
 * the limit of two checked apps without pro, check all or none through the menu, saving on pause,
 * and GestureDetector disarming the sensor while an excluded app is in front.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExcludeAppsListTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String pkg : new String[] {"com.android.phone", "com.android.systemui"}) {
			PackageInfo system = new PackageInfo();
			system.packageName = pkg;
			system.applicationInfo = new ApplicationInfo();
			system.applicationInfo.packageName = pkg;
			// Both system packages get the label "Phone"; row 0 still reads "Android", so that
			// title does not come from this label.
			system.applicationInfo.nonLocalizedLabel = "Phone";
			shadowOf(app.getPackageManager()).installPackage(system);
			shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
		}
		for (String pkg : new String[] {"com.a", "com.b", "com.c"}) {
			HelperTest.install(pkg, Intent.CATEGORY_LAUNCHER);
		}
	}

	ActivityController<ExcludeAppsList> open() {
		ActivityController<ExcludeAppsList> controller = Robolectric.buildActivity(ExcludeAppsList.class,
				new Intent().putExtra(Intent.EXTRA_TITLE, "excludeList")).setup();
		// Runs the work already posted to the main looper, so the list is filled before any row is
		// looked up.
		GestureDetectorTest.idle(0);
		return controller;
	}

	static ListView list(ExcludeAppsList screen) {
		return screen.getListView();
	}

	/**
	 * Only rows that are laid out are searched, and a package without a row fails the test here
	 * rather than returning null.
	 */
	static View row(ExcludeAppsList screen, String pkg) {
		ListView list = list(screen);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (pkg.equals(list.getChildAt(i).getTag())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + pkg);
	}

	/** Taps the row of the package, as a user does. */
	static void tap(ExcludeAppsList screen, String pkg) {
		row(screen, pkg).performClick();
		GestureDetectorTest.idle(0);
	}

	static boolean checked(ExcludeAppsList screen, String pkg) {
		return ((Checkable) row(screen, pkg)).isChecked();
	}

	@Test
	public void listsLauncherAppsAfterSystemUiAndPhoneWithIconsAndLabels() {
		ExcludeAppsList screen = open().get();
		ListView list = list(screen);
		String[] packages = {"com.android.systemui", "com.android.phone"};
		for (int i = 0; i < packages.length; i++) {
			assertEquals(packages[i], list.getItemAtPosition(i));
		}
		assertEquals("Android", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Phone", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());
		// 2 system rows come first, then 4 launcher apps: the three installed in setUp and one
		// more already present.
		assertEquals(2 + 4, list.getCount());
		// A long click on a row toasts its list item, which is the package name.
		assertTrue(list.getChildAt(2).performLongClick());
		assertEquals(list.getItemAtPosition(2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutProTwoAppsMayBeCheckedAndAThirdShowsTheProDialog() {
		// Trace: com.a and com.b are checked (2 of 2); com.a is unchecked (1); com.c is checked
		// (2); the next tap on com.a is a third check, so it is refused and the pro dialog opens.
		ExcludeAppsList screen = open().get();
		tap(screen, "com.a");
		tap(screen, "com.b");
		assertTrue(checked(screen, "com.a"));
		tap(screen, "com.a");
		assertFalse(checked(screen, "com.a"));
		tap(screen, "com.c");
		assertTrue("unchecking frees a place", checked(screen, "com.c"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		tap(screen, "com.a");
		assertFalse(checked(screen, "com.a"));
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pro_info), shadowOf(pro).getTitle());
		// The dialog's positive button opens the pro app's store listing.
		pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GestureDetectorTest.idle(0);
		assertEquals("market://details?id=com.talvovex.easyhome.pro", shadowOf(app).getNextStartedActivity().getDataString());
	}

	static void clickMenu(ExcludeAppsList screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
	}

	@Test
	public void menuChecksAllOrNoneOnlyWithPro() {
		ExcludeAppsList screen = open().get();
		// Without pro, the menu item checks nothing and shows the pro dialog instead.
		clickMenu(screen);
		assertEquals(0, list(screen).getCheckedItemCount());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		GestureDetectorTest.installPro("same");
		// Two taps on com.a leave nothing checked, so the next menu click takes the check-all
		// branch; a second click then clears them all.
		tap(screen, "com.a");
		tap(screen, "com.a");
		clickMenu(screen);
		assertEquals("none checked, so all", list(screen).getCount(), list(screen).getCheckedItemCount());
		clickMenu(screen);
		assertEquals(0, list(screen).getCheckedItemCount());
	}

	@Test
	public void leavingSavesTheCheckedPackagesAndReopeningShowsThem() {
		ActivityController<ExcludeAppsList> controller = open();
		tap(controller.get(), "com.c");
		tap(controller.get(), "com.a");
		// Pausing finishes the screen and saves the checked packages joined by "|", not in tap
		// order: com.c was tapped first yet is saved second.
		controller.pause();
		assertTrue(controller.get().isFinishing());
		assertEquals("com.a|com.c", prefs.getString("excludeList", null));

		ExcludeAppsList again = open().get();
		assertTrue(checked(again, "com.a"));
		assertTrue(checked(again, "com.c"));
		assertFalse(checked(again, "com.b"));
	}

	@Test
	public void theServiceStopsTheSensorWhileAnExcludedAppIsInFront() throws InterruptedException {
		// The sensor is reported present and a finger is registered, so the service arms at
		// create.
		Spass.sensorPresent = true;
		SpassFingerprint.reset();
		new SpassFingerprint(app).registerFinger(app, () -> { });
		prefs.edit().putBoolean("prefRunning", true).commit();
		// Events stamped ahead of now come into the service's view as the clock reaches them.
		HelperTest.cameForward("com.a", -2);
		// Stamped 4 s ahead, com.b comes forward 2 s after com.a.
		HelperTest.cameForward("com.b", -4);
		ServiceController<GestureDetector> service = Robolectric.buildService(GestureDetector.class).create();
		assertNotNull(SpassFingerprint.identifyListener());
		// The list changes after the service is running, so the service has to pick it up while it
		// runs.
		prefs.edit().putString("excludeList", "com.c|com.a").commit();
		assertTrue("stopped while com.a is in front", waitFor(false));
		assertTrue("armed again when com.b comes forward", waitFor(true));
		service.destroy();
	}

	/**
	 * Polls up to 60 times, 100 ms of real time apart (about 6 s), because the usage events are
	 * stamped with wall-clock time. It returns true as soon as the armed state matches.
	 */
	static boolean waitFor(boolean armed) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			GestureDetectorTest.idle(0);
			if ((SpassFingerprint.identifyListener() != null) == armed) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
