package com.talvovex.easyhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tutorial runs until its last step sets "tut_4"; after that the launcher opens the
		// settings.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tut_4", false)) {
			startActivity(new Intent(this, SettingsHome.class));
		} else {
			startActivity(new Intent(this, Tutorial.class));
		}
		// Started last, so the offer of a crash report stands on top of the screen opened above.
		Helper.checkForCrash(this);
		finish();
	}
}
