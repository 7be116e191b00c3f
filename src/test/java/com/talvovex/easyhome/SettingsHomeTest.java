/*
 * Robolectric tests of the settings screen. open builds and sets up SettingsHome, and click passes
 * an entry to the screen's click handling. The tests check that the preferences the service reads
 * are stored when set, that "prefRunning" starts GestureDetector, and which screen each entry
 * opens.
 */
package com.talvovex.easyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsHomeTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	SettingsHome open() {
		return Robolectric.buildActivity(SettingsHome.class).setup().get();
	}

	void click(SettingsHome settings, String key) {
		// performClick routes through onPreferenceTreeClick, so Helper's calls and the default
		// intent handling both run.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	@Test
	public void eachPreferenceTheServiceReadsCanBeSet() {
		SettingsHome settings = open();
		// These defaults are already stored once the screen is open.
		assertEquals("2", prefs.getString("prefShortAction", null));
		assertTrue(prefs.getBoolean("prefNotific", false));
		((ListPreference) settings.findPreference("prefShortAction")).setValue("12");
		((ListPreference) settings.findPreference("prefLongActions")).setValue("6");
		((MultiSelectListPreference) settings.findPreference("prefVibration")).setValues(new HashSet<>(Arrays.asList("1", "2")));
		// Each checkbox writes its value at once, so it can be read right after setChecked.
		for (String key : new String[] {"prefSound", "prefSpeedModus", "prefLockLock"}) {
			((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
			assertTrue(key, prefs.getBoolean(key, false));
		}
		((CheckBoxPreference) settings.findPreference("prefNotific")).setChecked(false);
		assertEquals("12", prefs.getString("prefShortAction", null));
		assertEquals("6", prefs.getString("prefLongActions", null));
		assertEquals(new HashSet<>(Arrays.asList("1", "2")), prefs.getStringSet("prefVibration", null));
		assertFalse(prefs.getBoolean("prefNotific", true));
	}

	@Test
	public void switchingPrefRunningOnStartsTheServiceAndOpeningStartsItWhileOn() {
		SettingsHome settings = open();
		// "prefRunning" is off at first, so opening the screen starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		((TwoStatePreference) settings.findPreference("prefRunning")).setChecked(true);
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		((TwoStatePreference) settings.findPreference("prefRunning")).setChecked(false);
		// Switching off starts nothing; the service stops itself.
		assertNull(shadowOf(app).getNextStartedService());
		// The first screen's listener is still registered, so this commit starts the service as
		// well; clearing the started services afterwards leaves only the start from reopening to
		// be checked.
		prefs.edit().putBoolean("prefRunning", true).commit();
		shadowOf(app).clearStartedServices();
		open();
		assertEquals(GestureDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void entriesOpenExcludedAppsTheDeviceAdminAndTheProListing() {
		SettingsHome settings = open();
		// The excludeList entry opens ExcludeAppsList and passes its preference key as
		// EXTRA_TITLE.
		click(settings, "excludeList");
		Intent excluded = shadowOf(app).getNextStartedActivity();
		assertEquals(ExcludeAppsList.class.getName(), excluded.getComponent().getClassName());
		assertEquals("excludeList", excluded.getStringExtra(Intent.EXTRA_TITLE));

		// The admin entry asks the system to add DevAdminRec as the device admin.
		click(settings, "prefAdmin");
		Intent admin = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals(new ComponentName(app, DevAdminRec.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// The pro entry opens the pro app's store listing.
		click(settings, "prefPro");
		assertEquals("market://details?id=com.talvovex.easyhome.pro", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
