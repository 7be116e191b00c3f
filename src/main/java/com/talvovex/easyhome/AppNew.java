/*
 * Shows a layout in an activity that turns the screen on and dismisses the keyguard, moves its
 * task to the back after 800 ms, and finishes without animation 450 ms after the user unlocks.
 * onCreate registers ScreenReceiver for ACTION_USER_PRESENT. That receiver unregisters itself,
 * clears mReceiver and posts the finish through the static mInstance.
 */
package com.talvovex.easyhome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public class AppNew extends Activity {
	long currentTime;
	/**
	 * Set in onCreate; the receiver's finish runnable reaches the activity through this static
	 * field.
	 */
	private static AppNew mInstance = null;
	final Handler handler = new Handler();
	BroadcastReceiver mReceiver = null;
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentTime = System.currentTimeMillis();
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// FLAG_SHOW_WHEN_LOCKED is added only below Lollipop; on newer levels just the two flags
		// above are set.
		if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_circle);
		Log.i("AppNew", "AppNew");
		mInstance = AppNew.this;
		// Runs moveToBack 800 ms after creation; onDestroy removes it if it is still pending.
		handler.postDelayed(moveToBack, 800);
	}

	@Override
	public void onAttachedToWindow() {
	}

	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)	if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				if (mReceiver != null) {
					// unregister screen receiver
					try {
						unregisterReceiver(mReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Clearing the field stops onDestroy from unregistering the same receiver a
					// second time.
					mReceiver = null;
				}
				Runnable finishQuietly = new Runnable() {
					@Override
					public void run() {
						mInstance.finish();
						mInstance.overridePendingTransition(0, 0);
					}
				};
				handler.postDelayed(finishQuietly, 450);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(moveToBack);
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	Runnable moveToBack = new Runnable() {
		@Override
		public void run() {
			moveTaskToBack(true);
		}
	};
}
