/*
 * Builds a dialog with a title, a message and two buttons, and shows it at once. Either button
 * dismisses it, but only the accept button writes to the activity's default shared preferences.
 */
package com.talvovex.easyhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * The licence dialog of the tutorial. Accepting sets "eula"; refusing leaves it unset, so the
 * tutorial stays at this step.
 */
public class Eula {

	private final Activity mActivity;

	public Eula(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_head);
		// Back and outside touches can't dismiss it, so the dialog ends only through one of its
		// two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the flag is stored before the dialog goes away.
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
						.putBoolean("eula", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
