/*
 * Runs the first-start walkthrough: an intro animation, then a single button that leads the user
 * through setup steps in a fixed order until the gesture service can start. setButtonText and the
 * button's touch handler test the same chain: Samsung fingerprint support, the "eula" preference,
 * a registered finger, usage access, then the tip screen. Each acts on the first step not yet met,
 * so the two must keep the same order. The button text is refreshed on resume, after the
 * usage-settings result, after finger registration and when "eula" changes. The final press writes
 * "prefRunning" and "tut_4", starts GestureDetector and closes the activity.
 */
package com.talvovex.easyhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.Calendar;
import java.util.List;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Bitmap mBitmap;
	ImageView mImageView = null;
	TextView text1 = null;
	TextView text2 = null;
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;

	final Handler handler = new Handler();
	Button btn2;
	/**
	 * Both hold pixel values set in onCreate: slideDistance from 250 dp and y from 45 dp, e.g. 500
	 * and 90 at density 2. The 100s only last until then.
	 */
	int slideDistance = 100;
	int y = 100;

	Context mContext;
	/**
	 * Kept in memory only, so a new instance of the activity shows the tip again before the
	 * service can start.
	 */
	boolean showTip = false;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tut_1);
		mImageView = (ImageView) findViewById(R.id.imageView2);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
        myPreference.registerOnSharedPreferenceChangeListener(this);

		mContext = this;

		text1 = (TextView) findViewById(R.id.textView1);
		text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

		TextView text3 = (TextView) findViewById(R.id.textView3);
		text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

		text2 = (TextView) findViewById(R.id.textView2);
		text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		slideDistance = (int) TypedValue.applyDimension(
        	    TypedValue.COMPLEX_UNIT_DIP, 250, getResources()
        	            .getDisplayMetrics());

		// Starting poses that start() animates back to rest. text2 sits left by half of
		// slideDistance at 75% size, and the image sits above by the full slideDistance at 70%.
		// Both start fully transparent.
		text2.setAlpha(0f);
		text2.setTranslationX(-slideDistance/2);
		text2.setScaleX(0.75f);
		text2.setScaleY(0.75f);
		mImageView.setAlpha(0f);
        mImageView.setScaleX(0.7f);
        mImageView.setScaleY(0.7f);
		mImageView.setTranslationY(-slideDistance);
		btn2 = (Button) findViewById(R.id.button2);

		y = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
                        .getDisplayMetrics());

        // The tip panel stays invisible at zero scale until showTip grows it.
        RelativeLayout tip = (RelativeLayout) findViewById(R.id.tip);
        tip.setScaleX(0f);
        tip.setScaleY(0f);
        tip.setAlpha(0f);
		// The button starts pushed down by y and transparent; the last step of start() slides it
		// into place.
		btn2.setTranslationY(y);
		btn2.setAlpha(0f);
		// Acts only on ACTION_UP. Returning true consumes every event, so no click listener would
		// fire.
		btn2.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Non-Samsung devices cannot complete the fingerprint steps, so the first
					// press just closes the walkthrough.
					if (!isSamsung()) {
						finish();
					} else if(!myPreference.getBoolean("eula", false)) {
						eula();
					} else if(!hasFingerprint()) {
						// Registration runs in the SDK's own screen; regListener refreshes the
						// button when it finishes.
						SpassFingerprint mSpassFingerprint = new SpassFingerprint(Tutorial.this);
						try {
							mSpassFingerprint.registerFinger(Tutorial.this, regListener);
						}catch( UnsupportedOperationException e ) {

						}
					} else if(!hasUsage()) {
						startAppAccess();
					} else if(!showTip) {
                        showTip = true;
                        showTip();
                    } else {
                        editor.putBoolean("prefRunning", true);
                        editor.putBoolean("tut_4", true);
						// commit writes synchronously, so both values are stored before the
						// service is started.
						editor.commit();
						startService(new Intent(Tutorial.this, GestureDetector.class));
						finish();
					}
					// Runs after every branch, even after finish(), so the text moves on to the
					// new first unmet step. The colour change undoes the pressed colour set on
					// ACTION_DOWN.
					setButtonText();
					btn2.setBackgroundColor(getResources().getColor(R.color.colMain));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn2.setBackgroundColor(getResources().getColor(R.color.colMain_1));
				}
				return true;
			}
		});

		Runnable startIntro = new Runnable() {
			@Override
            public void run() {
				start();
			}
		};
		// The intro chain starts half a second after onCreate so the layout is shown first.
		handler.postDelayed(startIntro, 500);
	}


	/**
	 * Fades the main layout out in 250 ms while the tip panel grows to full size and opacity in
	 * 550 ms. Calling it again just re-targets the same end values.
	 */
	public void showTip() {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        root.animate().alpha(0f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        RelativeLayout tip = (RelativeLayout) findViewById(R.id.tip);
        tip.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(550)
                .setInterpolator(new DecelerateInterpolator());
    }

    public void eula() {
        new Eula(this).show();

    }

    private SpassFingerprint.RegisterListener regListener = new SpassFingerprint.RegisterListener() {

        @Override
        public void onFinished() {
            Log.i("Finger", "finished");
			setButtonText();
        }

    };

    /**
     * initialize throws on devices or builds without the Samsung Pass SDK, which counts as not
     * Samsung. Otherwise the fingerprint feature flag decides.
     */
    private boolean isSamsung() {
        boolean samsungDevice = false;
        Spass mSpass = new Spass();
        try {
            mSpass.initialize(this);
        } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
            return samsungDevice;
        }
        samsungDevice = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        return samsungDevice;
    }

    /**
     * Devices where the check is unsupported count as having no registered finger.
     */
    private boolean hasFingerprint() {
        boolean hasFingerprint = false;

        SpassFingerprint mSpassFingerprint = new SpassFingerprint(Tutorial.this);
        try {
            if(mSpassFingerprint.hasRegisteredFinger()) {
				hasFingerprint = true;
            }
        }catch( UnsupportedOperationException e ) {

        }
        return hasFingerprint;
    }

    /**
     * Opens usage-access settings with request code 102 so onActivityResult can refresh the
     * button. The explicit settings-class fallback is started without a result, so onResume
     * performs that refresh instead.
     */
    @SuppressLint("NewApi")
	public void startAppAccess() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if(!hasUsage()) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 102);
                    Toast.makeText(mContext, getString(R.string.tut_access), Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$UsageAccessSettingsActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        Toast.makeText(mContext, "Please allow access to app data in system settings to detect foreground app", Toast.LENGTH_LONG).show();
                        startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the request code used by startAppAccess.
        if (requestCode == 102) {
            setButtonText();
        }
    }

	@SuppressLint("NewApi")
	public boolean hasUsage() {
		boolean isPermitted = false;

		// Before Lollipop there is no usage-access permission, so this step counts as met. Later
		// versions use the same inference as Helper.hasUsage: an empty one-hour query means the
		// permission is missing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			isPermitted = true;
		}else {
			Calendar beginCal = Calendar.getInstance();
			beginCal.add(Calendar.HOUR_OF_DAY, -1);
			Calendar endCal = Calendar.getInstance();

			UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
			if (usageStatsManager != null) {
				List<UsageStats> queryUsageStats = usageStatsManager
						.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
				if (queryUsageStats != null && queryUsageStats.size() > 0) {
					isPermitted = true;
				}
			}

		}

		return isPermitted;
	}

	/**
	 * Each step starts when the previous one ends: 250 ms fade, then a 2050 ms bounce down to
	 * slideDistance/6 (83 px when slideDistance is 500). Next come 300+350 ms back up to 1.1x,
	 * 300+650 ms text slide and 150+450 ms text scale. The button takes 1000+600 ms, for 6100 ms in
	 * total.
	 */
	public void start()
	{
		if (this.mImageView != null && this.text2 != null) {

			this.mImageView.animate()
				.alpha(1f)
				.setDuration(250)
				.setInterpolator(new DecelerateInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {

						// The target is absolute: the image falls from -slideDistance past its
						// layout position to slideDistance/6 and bounces there. The next step
						// lifts it back to 0 while enlarging it.
						mImageView.animate()
							.translationY(slideDistance/6)
							.setDuration(2050)
							.setInterpolator(new BounceInterpolator())
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									mImageView.animate()
										.setStartDelay(300)
										.translationY(0f)
										.scaleX(1.1f)
										.scaleY(1.1f)
										.setDuration(350)
										.setInterpolator(new OvershootInterpolator())
										.withEndAction(new Runnable() {
											@Override
											public void run() {
												text2.animate()
													.setStartDelay(300)
													.alpha(1f)
													.translationX(0f)
													.setDuration(650)
													.setInterpolator(new OvershootInterpolator())
													.withEndAction(new Runnable() {
														@Override
														public void run() {
															text2.animate()
																.setStartDelay(150)
																.scaleX(1f)
																.scaleY(1f)
																.setDuration(450)
																.setInterpolator(new OvershootInterpolator())
																.withEndAction(new Runnable() {
																	@Override
																	public void run() {
																		// Made visible in case the layout starts the button
																		// hidden; the alpha of 0 from onCreate keeps it
																		// unseen until the fade.
																		btn2.setVisibility(View.VISIBLE);
																		btn2.animate()
																			.setStartDelay(1000)
																			.alpha(1f)
																			.translationY(0f)
																			.setDuration(600);
																	}
																});
														}
													});
											}
										});
								}
							});
					}
				});
		}
	}

	/**
	 * Reaching the tip branch here plays the tip animation but leaves showTip false, so the next
	 * press still goes through the tip branch of the touch handler before the start step.
	 */
	public void setButtonText() {
		if(!isSamsung()) {
			btn2.setText(R.string.tut_samsung);
		} else if(!myPreference.getBoolean("eula", false)) {
			btn2.setText(R.string.tut_init);
		} else if(!hasFingerprint()) {
			btn2.setText(R.string.tut_register);
		} else if(!hasUsage()) {
			btn2.setText(R.string.tut_activate);
		} else if(!showTip) {
			btn2.setText(R.string.tut_ok);
			showTip();
		} else {
			btn2.setText(R.string.tut_start);
		}
	}

	@Override
    public void onResume()
	{
        super.onResume();
        // Registered again on every resume in addition to onCreate, so the listener is in place
        // after the activity returns from settings or registration screens.
        myPreference.registerOnSharedPreferenceChangeListener(this);
		setButtonText();
	}

	@Override
    public void onDestroy()
	{
        super.onDestroy();
        System.gc();
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key)
	{
        // Only the "eula" flag changes the button while the activity is shown; refreshing at once
        // saves waiting for the next resume or press.
        if (key.equals("eula")) {
			setButtonText();
            Log.i("eula", "eula");
        }
	}

}
