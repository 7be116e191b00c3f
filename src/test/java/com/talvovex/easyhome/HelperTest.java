/*
 * Robolectric tests of Helper's static methods. install registers an activity for ACTION_MAIN with
 * a given category. cameForward records a move-to-foreground usage event a set number of seconds
 * from now. grantUsageAccess adds daily usage stats. The tests cover switching to the last app,
 * assist, the pro listing, the usage and fingerprint checks, and the method preference.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Shared by ExcludeAppsListTest and GestureDetectorTest through cameForward.
	 */
	static ShadowUsageStatsManager usage() {
		return shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE));
	}

	static void grantUsageAccess() {
		long now = System.currentTimeMillis();
		usage().addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName("com.a").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).build());
	}

	/** Installs an app whose activity answers the given category, as a phone's apps do. */
	static void install(String pkg, String category) throws Exception {
		// The main activity is named after the package, e.g. "com.b" gives "com.b.Main".
		install(new ComponentName(pkg, pkg + ".Main"), category);
	}

	static void install(ComponentName main, String category) throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(category);
		packages.addIntentFilterForActivity(main, filter);
	}

	static void cameForward(String pkg, long secondsAgo) {
		// The stamp is now minus secondsAgo × 1000 ms, so a negative value puts the event in the
		// future: -2 gives 2000 ms ahead.
		usage().addEvent(pkg, System.currentTimeMillis() - secondsAgo * 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	@Test
	public void lastAppSkipsSystemUiTheHomeAppAndAppsWithoutLaunchIntent() throws Exception {
		install("com.launcher", Intent.CATEGORY_HOME);
		install("com.b", Intent.CATEGORY_LAUNCHER);
		install("com.c", Intent.CATEGORY_LAUNCHER);
		// Newest first: com.c, com.nolaunch, systemui, the home app, com.b. com.c, the newest, is
		// not picked either, and every other event but com.b is skipped, so com.b is started.
		cameForward("com.b", 50);
		cameForward("com.launcher", 40);
		cameForward("com.android.systemui", 30);
		cameForward("com.nolaunch", 20);
		cameForward("com.c", 10);
		Helper.recentAppToggle(app);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.b", started.getComponent().getPackageName());
		// The last app is brought forward with REORDER_TO_FRONT.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void lastAppToastsWhenThereIsNone() throws Exception {
		install("com.launcher", Intent.CATEGORY_HOME);
		cameForward("com.launcher", 10);
		Helper.recentAppToggle(app);
		assertNull(shadowOf(app).getNextStartedActivity());
		// With only the home app in the history there is nothing to switch to, so a toast is shown
		// and nothing starts.
		assertEquals(app.getString(R.string.pref_multi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void assistFallsBackToGoogleNowWithoutWebSearch() throws Exception {
		// From here startActivity fails when nothing resolves the intent, so web search fails and
		// the fallback to the search activity runs.
		shadowOf(app).checkActivities(true);
		install(new ComponentName("com.google.android.googlequicksearchbox",
				"com.google.android.googlequicksearchbox.SearchActivity"), Intent.CATEGORY_DEFAULT);
		Helper.googleAssist(app);
		assertEquals("com.google.android.googlequicksearchbox.SearchActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goProOpensTheStoreElseTheWebListing() throws Exception {
		// Without activity checks the store intent is recorded. Once checks are on and only a
		// browser handles http, the store URI fails and the web listing opens instead.
		Helper.goPro(app);
		assertEquals("market://details?id=com.talvovex.easyhome.pro", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(app).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.talvovex.easyhome.pro";
		ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		Helper.goPro(app);
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void usageAndFingerprintChecksReadTheSystem() {
		assertFalse(Helper.hasUsage(app));
		grantUsageAccess();
		assertTrue(Helper.hasUsage(app));

		// The fingerprint check needs a secure device, detected hardware and at least one enrolled
		// fingerprint; it stays false until all three hold.
		assertFalse(Helper.hasFingerprint(app));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
		fingerprints.setIsHardwareDetected(true);
		assertFalse(Helper.hasFingerprint(app));
		fingerprints.setDefaultFingerprints(1);
		assertTrue(Helper.hasFingerprint(app));

		// A device without the sensor has no fingerprint service, as an app targeting O or later sees it.
		ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
		// The check runs on a context created after the service was marked absent, with the target
		// SDK set to O.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
		assertFalse(Helper.hasFingerprint(app.createConfigurationContext(app.getResources().getConfiguration())));
	}

	@Test
	public void methodPreferenceSaysWhetherAdminOrOverlayIsNeeded() {
		// With prefMethod unset, the device admin is needed; with "3", the overlay is needed
		// instead.
		assertTrue(Helper.isAdminNeeded(app));
		assertFalse(Helper.isOverlayNeeded(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefMethod", "3").commit();
		assertFalse(Helper.isAdminNeeded(app));
		assertTrue(Helper.isOverlayNeeded(app));
	}
}
