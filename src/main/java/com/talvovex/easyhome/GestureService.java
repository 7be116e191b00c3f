/*
 * Accessibility service that ignores accessibility events and instead turns broadcasts into system
 * global actions. onCreate registers ServiceReceiver for the action "com.talvovex.easyhome", and
 * onDestroy unregisters it before calling super. The receiver reads the "Action" string extra and
 * maps back, recent, notif, settings and power to the matching performGlobalAction constant.
 */
package com.talvovex.easyhome;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class GestureService extends AccessibilityService {

	KeyguardManager km;
	final Handler handler = new Handler();
	Boolean debug = true;
	Context mContext;
	Intent closeDialog;
	ServiceReceiver servicereciver;

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	boolean isToggle = false;
	long downTime = 0;
	long currentTime = 0;
	long upTime = 0;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onServiceConnected() {
		if (debug)
			Log.i("Notif added", "onServiceConnected");
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mContext = this;
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();

		servicereciver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talvovex.easyhome");
		// Only senders holding the permission named by the package name plus ".permission.ACTION"
		// get their broadcasts delivered to this receiver.
		this.registerReceiver(servicereciver, filter, getPackageName() + ".permission.ACTION", null);

		closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Built once here with the reason "homekey" and kept in a field.
		closeDialog.putExtra("reason", "homekey");
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(servicereciver);
		super.onDestroy();
	}

	class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or a missing "Action" extra leaves the receiver with nothing to do.
			if (intent != null && intent.getStringExtra("Action") != null) {
				String action = intent.getStringExtra("Action");
				Log.i("ServiceReceiver", "receive: " + action);

				// Matching is exact and case-sensitive; any other value is ignored.
				if (action.equals("back"))
					performGlobalAction(GLOBAL_ACTION_BACK);
				else if (action.equals("recent"))
					performGlobalAction(GLOBAL_ACTION_RECENTS);
				else if (action.equals("notif"))
					performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
				else if (action.equals("settings"))
					performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
				else if (action.equals("power"))
					performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
			}
		}
	}
}
