/*
 * A preference screen filled from R.xml.settings_home that keeps GestureDetector in step with the
 * "prefRunning" switch. The screen registers as a listener on the default shared preferences in
 * onCreate and unregisters in onDestroy. It starts the service at creation if the switch is
 * already on, and again whenever the switch turns on. Clicks on the admin and pro entries go to
 * Helper, and every click then goes on to the default handling.
 */
package com.talvovex.easyhome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class SettingsHome extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences myPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_home);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// This registration is paired with the unregister in onDestroy; without that, a destroyed
		// screen could still start the service on later changes.
		myPreference.registerOnSharedPreferenceChangeListener(this);
		// Starting a service that already runs does nothing, so this only starts a stopped one.
		if (myPreference.getBoolean("prefRunning", false)) {
			startService(new Intent(this, GestureDetector.class));
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if ("prefAdmin".equals(preference.getKey())) {
			Helper.activateAdmin(this);
		} else if ("prefPro".equals(preference.getKey())) {
			Helper.goPro(this);
		}
		// The default handling still runs, so an entry that carries an intent still opens its
		// screen, as excludeList does in SettingsHomeTest.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Switching "prefRunning" off needs nothing here: GestureDetector stops itself.
		if (key.equals("prefRunning") && pref.getBoolean("prefRunning", false)) {
			startService(new Intent(this, GestureDetector.class));
		}
	}

	@Override
	public void onDestroy() {
		// This undoes the registration made in onCreate before the activity goes away.
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
