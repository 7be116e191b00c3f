/*
 * A long-running service that turns touches on the fingerprint sensor into shortcut actions. It
 * keeps a Spass identify session open on the main handler and restarts it after timeouts,
 * cancellations and a 19-second stop timer. The timing of onStarted decides whether a touch is a
 * short tap, a quick second touch that runs the long action, or a touch on the lock screen. A
 * background thread polls the foreground app and pauses the sensor through isStop while an
 * excluded app is in front. Broadcast receivers and delayed runnables set and clear the shared
 * guard flags isHomePress, afterActionDelay and longCalled, which block repeated or unwanted
 * triggers.
 */
package com.talvovex.easyhome;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class GestureDetector extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Read once when the class loads and compared against version codes to choose API-specific
     * branches.
     */
    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    /**
     * ANIMATION holds this app's package name and AUTOSTART the same name with ".pro" added;
     * isAnim compares the signing certificates of these two packages.
     */
    public static final String ANIMATION = HomeActivity.class.getPackage().getName();
    public static final String AUTOSTART = ANIMATION + ".pro";

    /**
     * Both receivers stay null unless the fingerprint feature is enabled in onCreate, which is why
     * onDestroy checks them for null before unregistering.
     */
    BroadcastReceiver mReceiver;
    BroadcastReceiver mHomeReceiver;
    private Context mContext;
    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;
    private WindowManager mWindowManager;
    /**
     * mWakeLockFull is a dim, wake-causing lock that screenOn holds for 1000 ms at a time.
     */
    private PowerManager.WakeLock mWakeLockFull;
    private PowerManager.WakeLock mWakeLockSilent;
    private WindowManager.LayoutParams mParamsText, mParamsFull;
    ImageView mApp;
    ImageView mFull;
    TextView mText;

    SharedPreferences myPreference;
    Vibrator vibe;
    ActivityManager am;
    KeyguardManager km;
    TelephonyManager tm;
    PowerManager powerManager;
    AudioManager mAudioManager;
    SharedPreferences.Editor editor;

    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;

    // State Loop - Device Check
    private boolean onReadyIdentify = false;
    private boolean onReadyEnroll = false;

    /**
     * Created on the thread that builds the service. Every sensor start and stop and every guard
     * timer is posted here, so those flags change on that thread; the observer thread only posts
     * to it.
     */
    final Handler handler = new Handler();
    /**
     * Notification ID handed to startForeground; showing the notification again with the same ID
     * replaces the existing one.
     */
    private int NOTIFICATION = 153536;
    /**
     * The observer thread compares the newly read foreground package with the last one it saw, so
     * the exclusion logic runs only when the app in front changes.
     */
    String packageNameNow = "";
    String packageNameLast = "";
    /**
     * Loop condition of the observer thread. It is volatile because onDestroy clears it from
     * another thread, and the loop ends after its current sleep.
     */
    volatile boolean mFgApp = false;
    long lastClickTime = 0;
    String prefix = "";
    UsageStatsManager usageStatsManager;
    List<String> cameraNames = null;
    Thread myThread;
    List<String> appsExclude;
    private NotificationManager mNM;

    /**
     * True while a long action is scheduled. It stops a third quick touch from scheduling another
     * one, and it is cleared when the long runnable runs or when the user unlocks.
     */
    boolean longCalled=false;
    /**
     * lastTime holds the time of the previous onStarted and spanTime the gap to the current touch.
     * Because lastTime starts at 99999, the first gap is close to the current epoch time, so the
     * first touch can never count as a quick second touch.
     */
    long lastTime=99999;
    long longStartTime=99999;
    long spanTime=99999;

    float x_start, y_start, x_down, x_move, y_down, y_move;
    boolean isFeatureEnabled = false;
    boolean isSensorStarted = false;
    /**
     * afterActionDelay blocks new actions for 500 or 1000 ms after an action or a wake. isReset
     * lets a cancellation restart the sensor at once. isStop is true while an excluded app is in
     * front. isHomePress is true for a short while after home, recents, assist or unlock and
     * suppresses actions and vibration.
     */
    boolean isFromCancelled = false;
    boolean afterActionDelay = false;
    boolean isReset = false;
    boolean isStop = false;
    boolean isHomePress = false;
    int state_move, currentRinger;
    /**
     * statusBarHeight is set in onCreate to 25 dp rounded up to whole pixels; a density of 2.75,
     * for example, gives ceil(68.75) = 69.
     */
    int widthD, heightD, swipeKeep, statusBarHeight;

    /* Start Sensor */
    private void startSensor(){
        // The sensor only starts when the screen is unlocked or when lock-screen use
        // (prefLockLock) is on. It also needs a registered finger (onReadyIdentify) and no session
        // already running, so calling this twice is harmless.
        if(!km.inKeyguardRestrictedInputMode() || myPreference.getBoolean("prefLockLock", false)) {
            if (onReadyIdentify == true) {
                if (isSensorStarted == false) {
                    try {
                        // If startIdentify throws, a new attempt is scheduled 1000 ms later.
                        // isSensorStarted stays false, so that retry can go ahead.
                        mSpassFingerprint.startIdentify(listener);
                        isReset = false;
                    } catch (Exception e) {
                        isReset = false;
                        handler.removeCallbacks(startSensor);
                        handler.postDelayed(startSensor, 1000);
                        return;
                    }
                    // Once a session is running, any queued start is dropped and the stop timer is
                    // re-armed for 19000 ms. The stopSensor runnable then sets isReset, and the
                    // cancellation it triggers restarts the session at once, which keeps the
                    // sensor listening in 19-second cycles.
                    isSensorStarted = true;
                    handler.removeCallbacks(startSensor);
                    handler.removeCallbacks(stopSensor);
                    handler.postDelayed(stopSensor, 19000);
                }
            }
        }
    }

    /* Stop Sensor */
    private void stopSensor() {
        // Pending starts and stops are removed first, so a queued start cannot reopen the session
        // that is being cancelled here.
        handler.removeCallbacks(startSensor);
        handler.removeCallbacks(stopSensor);

        try {
            // A failed cancel is only logged. The flag is cleared on every path so that
            // startSensor can open a new session afterwards.
            mSpassFingerprint.cancelIdentify();
            isSensorStarted = false;
        } catch (Exception e) {
            isSensorStarted = false;
            e.printStackTrace();
        }
        isSensorStarted = false;
    }

    /**
     * Callbacks from the Spass identify session. onStarted is treated as a finger touching the
     * sensor, and onFinished reopens the session so that touches keep being detected.
     */
    private SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            // The session has ended, so the next startSensor call is allowed to open a new one.
            isSensorStarted = false;

            // 4: timeout
            if(eventStatus == 4){
                // startSensor repeats its own lock-state and readiness checks, so a timeout on the
                // lock screen only restarts the session when prefLockLock is on.
                startSensor();
            }
            // 8: cancelled by the user
            else if(eventStatus == 8) {
                // A cancelled session is reopened only while the screen is on, the service is
                // switched on through prefRunning and no excluded app is in front.
                if(powerManager.isScreenOn() && myPreference.getBoolean("prefRunning", false) && !isStop) {
                    if (!km.inKeyguardRestrictedInputMode()) {
                        // When isReset is set, the cancel came from the stop timer or from a
                        // touch, and the session restarts immediately; otherwise the restart waits
                        // 5000 ms.
                        if (isReset) {
                            startSensor();
                        } else {
                            if(!km.inKeyguardRestrictedInputMode()) {
                                handler.removeCallbacks(startSensor);
                                handler.postDelayed(startSensor, 5000);
                            } else {
                                handler.removeCallbacks(startSensor);
                                handler.postDelayed(startSensor, 1000);
                            }

                        }
                        // Cleared so that the next cancellation falls back to the delayed restart
                        // unless something sets the flag again.
                        isReset = false;
                    }
                }
            }
            // 0: authentication success
            else if(eventStatus == 0){
                // Only on N and later does a successful identify reopen the session, and only
                // under the same screen, prefRunning and exclusion conditions.
                if (SDK_NUMBER >= Build.VERSION_CODES.N) {
                    if (powerManager.isScreenOn() && myPreference.getBoolean("prefRunning", false) && !isStop) {
                        if (!km.inKeyguardRestrictedInputMode()) {
                            startSensor();
                        }
                    }
                }
            }
        }
        @Override
        public void onReady() {
        }
        @Override
        public void onStarted() {
            // Example: if the previous touch was 250 ms ago, spanTime is 250, which falls in the
            // quick-second-touch branch below.
            spanTime = System.currentTimeMillis() - lastTime;
            // The session is cancelled and reopened at once so that the next touch is seen. On N
            // and later isReset is raised first; startSensor clears it again after a successful
            // startIdentify, so it only survives when the restart is skipped, and then a later
            // cancellation restarts at once.
            stopSensor();
            if(SDK_NUMBER >= Build.VERSION_CODES.N){
                isReset = true;
            }
            startSensor();
            // On the lock screen every touch goes straight to startTouchAction, unless the
            // post-action guard is up. With prefLockLock on, that action turns the screen off.
            if(km.inKeyguardRestrictedInputMode() && !afterActionDelay) {
                Set<String> myVibr = myPreference.getStringSet("prefVibration", null);
                if(myVibr != null) {
                    // The vibration set holds option strings: "1" is checked for short touches
                    // here, and "2" is checked for long actions in startTouchActionLong. No
                    // vibration happens when the short action is "1".
                    for (String val : myVibr) {
                        if (val.equals("1")) {
                            if(!myPreference.getString("prefShortAction", "2").equals("1")) {
                                vib();
                            }
                        }
                    }
                }
                startTouchAction();
            }
            else if(spanTime < 600 && !longCalled && !afterActionDelay){
                longCalled = true;
                handler.removeCallbacks(startTouchTimer);
                handler.removeCallbacks(startTouchTimerLong);
                long DelayLong = 350 - spanTime;
                if(DelayLong < 0) DelayLong = 10;
                handler.postDelayed(startTouchTimerLong, DelayLong);
            }
            else{
                // A single touch plays the click sound and vibration, then runs the short action
                // either at once (prefSpeedModus) or after seekTapDelay, 300 ms by default. A
                // second touch that arrives before the timer runs removes it.
                if(!afterActionDelay && !longCalled) {
                    if (myPreference.getBoolean("prefSound", false)) {
                        mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    }
                    Set<String> myVibr = myPreference.getStringSet("prefVibration", null);
                    if(myVibr != null) {
                        for (String val : myVibr) {
                            if (val.equals("1")) {
                                if(!myPreference.getString("prefShortAction", "2").equals("1")) {
                                    vib();
                                }
                            }
                        }
                    }
                    handler.removeCallbacks(startTouchTimer);
                    if (myPreference.getBoolean("prefSpeedModus", false)) {
                        startTouchAction();
                    } else {
                        handler.postDelayed(startTouchTimer, myPreference.getInt("seekTapDelay", 300));
                    }
                }
            }
            // Recorded after the decision, so the next touch measures its gap from this one.
            lastTime = System.currentTimeMillis();
        }
    };

    /* RUNNABLE - START SENSOR */
    Runnable startSensor = new Runnable() {
        @Override
        public void run() {
            startSensor();
        }
    };

    /* RUNNABLE - STOP SENSOR */
    Runnable stopSensor = new Runnable() {
        // Marking isReset before cancelling makes the status 8 that follows restart the session
        // immediately instead of after 5000 ms.
        @Override
        public void run() {
            isReset = true;
            stopSensor();
        }
    };
    Runnable startTouchTimer = new Runnable() {
        @Override
        public void run() {
            startTouchAction();
        }
    };
    /**
     * longCalled is cleared before the action runs, so a later quick double touch can schedule a
     * long action again.
     */
    Runnable startTouchTimerLong = new Runnable() {
        @Override
        public void run() {
            longCalled = false;
            startTouchActionLong();
        }
    };

    public void startTouchActionLong(){
        // Runs only when the screen is unlocked, no post-action guard is up, home, recents or
        // unlock did not just happen, and no call is ringing or active. The 500 ms guard is set
        // before the action so that a repeat touch cannot fire it twice.
        if(!km.inKeyguardRestrictedInputMode() && !afterActionDelay && !isHomePress && !isCallActive()) {
            afterActionDelay = true;
            handler.removeCallbacks(afterActionTimer);
            handler.postDelayed(afterActionTimer, 500);

            // The value "1" means no long action; the default "2" goes home.
            if (!myPreference.getString("prefLongActions", "2").equals("1")) {

                Set<String> myVibr = myPreference.getStringSet("prefVibration", null);
                if(myVibr != null) {
                    for (String val : myVibr) {
                        if (val.equals("2")) {
                            vib();
                        }
                    }
                }

                // Codes shared with startTouchAction: 2 home, 3 screen off, 4 and 12 assistant
                // helpers, 5 camera, 6 recent-app toggle, and 7 to 11 broadcast requests for
                // recents, power, notifications, settings and back.
                String myAct = myPreference.getString("prefLongActions", "2");
                if (myAct.equals("2")) {
                    Helper.home(mContext);
                } else if (myAct.equals("3")) {
                    Helper.screenOff(mContext);
                    // Turning the screen off replaces the 500 ms guard with a 1000 ms one, so
                    // touches right after the screen turns off do not start another action.
                    afterActionDelay = true;
                    handler.removeCallbacks(afterActionTimer);
                    handler.postDelayed(afterActionTimer, 1000);
                } else if (myAct.equals("4")) {
                    Helper.googleNow(mContext);
                } else if (myAct.equals("5")) {
                    Helper.camera(mContext);
                } else if (myAct.equals("6")) {
                    Helper.recentAppToggle(mContext);
                } else if (myAct.equals("7")) {
                    recent();
                } else if (myAct.equals("8")) {
                    power_down();
                } else if (myAct.equals("9")) {
                    note_down();
                } else if (myAct.equals("10")) {
                    set_down();
                } else if (myAct.equals("11")) {
                    back();
                } else if (myAct.equals("12")) {
                    Helper.googleAssist(mContext);
                }
            }
        }
    }
    public void startTouchAction(){
        // Uses the same call and home guards as the long action, but it does not set
        // afterActionDelay itself, and it handles the lock screen separately.
        if(!afterActionDelay && !isHomePress && !isCallActive()) {
            // With lock-screen use on, a touch on a lit lock screen turns the screen off instead
            // of running the chosen action.
            if (myPreference.getBoolean("prefLockLock", false) && powerManager.isScreenOn() && km.inKeyguardRestrictedInputMode()) {
                Helper.screenOff(mContext);
            } else {
                // The configured action runs only when the screen is unlocked and the setting is
                // not "1".
                if (!myPreference.getString("prefShortAction", "2").equals("1") && !km.inKeyguardRestrictedInputMode()) {
                    String myAct = myPreference.getString("prefShortAction", "2");
                    if (myAct.equals("2")) {
                        Helper.home(mContext);
                    } else if (myAct.equals("3")) {
                        Helper.screenOff(mContext);
                    } else if (myAct.equals("4")) {
                        Helper.googleNow(mContext);
                    } else if (myAct.equals("5")) {
                        Helper.camera(mContext);
                    } else if (myAct.equals("6")) {
                        Helper.recentAppToggle(mContext);
                    } else if (myAct.equals("7")) {
                        recent();
                    } else if (myAct.equals("8")) {
                        power_down();
                    } else if (myAct.equals("9")) {
                        note_down();
                    }else if (myAct.equals("10")) {
                        set_down();
                    }else if (myAct.equals("11")) {
                        back();
                    }else if (myAct.equals("12")) {
                        Helper.googleAssist(mContext);
                    }
                }
            }
        }
    }

    public void unlock(){
        // NEW_TASK is required to start an activity from a service; SINGLE_TOP avoids stacking a
        // second copy if it is already on top, and NO_HISTORY keeps it out of the back stack.
        Intent dialogIntent = new Intent(this, AppNew.class);
        dialogIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
    }

    public void showOverlay() {
        // Only one overlay is added at a time; a new view is built only when there is none or the
        // previous one is no longer shown.
        if(mApp == null || !mApp.isShown()) {
            mApp = new ImageView(this);
            mApp.setBackgroundColor(Color.BLACK);
            final WindowManager.LayoutParams mParamsApp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            mParamsApp.gravity = Gravity.LEFT | Gravity.TOP;

            mApp.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1)
                {
                    // The first touch fades the overlay out over 400 ms and then removes the
                    // window. Returning false leaves the touch unconsumed.
                    mApp.animate().alpha(0f).setDuration(400).setInterpolator(new DecelerateInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mApp.setVisibility(View.GONE);
                                    mWindowManager.removeView(mApp);
                                }
                            });
                    return false;
                }
            });

            mWindowManager.addView(mApp, mParamsApp);
            // Wakes the screen and starts the 1000 ms post-action guard, so the touch that wakes
            // the device does not also fire an action.
            screenOn();
        }
    }

    /* Readable name of a fingerprint event status */
    private static String getEventStatusName(int eventStatus)
    {
        // Any code not listed below keeps this failure name.
        String EventStatusName = "STATUS_AUTHENTIFICATION_FAILED";

        switch (eventStatus) {
            case 0:
                EventStatusName = "STATUS_AUTHENTIFICATION_SUCCESS";
                break;
            case 100:
                EventStatusName = "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
                break;
            case 4:
                EventStatusName = "STATUS_TIMEOUT";
                break;
            case 7:
                EventStatusName = "STATUS_SENSOR_ERROR";
                break;
            case 8:
                EventStatusName = "STATUS_USER_CANCELLED";
                break;
            case 12:
                EventStatusName = "STATUS_QUALITY_FAILED";
                break;
            case 13:
                EventStatusName = "STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE";
                break;
            default:
                break;
        }
        return EventStatusName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences and system services are set up before the fingerprint code, because
        // startSensor reads km and myPreference.
        mContext = this;
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        myPreference.registerOnSharedPreferenceChangeListener(this);
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        km = (KeyguardManager) getSystemService( Context.KEYGUARD_SERVICE );
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mWindowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, which screenOn
        // relies on.
        mWakeLockFull = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Full");
        mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasySilent");

        float DENSITY = this.getResources().getDisplayMetrics().density;
        statusBarHeight = (int) Math.ceil(25 * DENSITY);

        editor = myPreference.edit();

        adminComponent = new ComponentName(this, DevAdminRec.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        mSpass = new Spass();
        // An SsdkUnsupportedException is ignored and an UnsupportedOperationException only shows a
        // toast; either way isFeatureEnabled decides what happens next.
        try {
            mSpass.initialize(GestureDetector.this);
        } catch (SsdkUnsupportedException e) {
        } catch (UnsupportedOperationException e) {
            Toast.makeText(GestureDetector.this, "Fingerprint is not supported on your device!", Toast.LENGTH_SHORT).show();
        }
        isFeatureEnabled = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);

        // Without the fingerprint feature, no SpassFingerprint object and no receivers are
        // created; the observer thread and the notification are still set up.
        if(isFeatureEnabled) {
            mSpassFingerprint = new SpassFingerprint(GestureDetector.this);
            try {
                if (!mSpassFingerprint.hasRegisteredFinger()) {
                    Toast.makeText(GestureDetector.this, "Please register finger to use the app!", Toast.LENGTH_LONG).show();
                } else {
                    onReadyIdentify = true;
                    // Starts right away only when the device is unlocked and the screen is on;
                    // otherwise the screen-on or user-present broadcast starts the sensor later.
                    if (!km.inKeyguardRestrictedInputMode() && powerManager.isScreenOn()){
                        startSensor();
                    }
                }
            }
            catch (UnsupportedOperationException e) {
            }

            // SCREEN_OFF is registered, but ScreenReceiver does not act on it.
            final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_USER_PRESENT);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, theFilter);

            // The system sends this broadcast with a "reason" extra, which InnerRecevier uses to
            // spot the home key, recents and assist.
            final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mHomeReceiver = new InnerRecevier();
            registerReceiver(mHomeReceiver, homeFilter);
        }

        vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        }
        // The exclusion list must exist before the observer thread starts, because the thread
        // calls appsExclude.contains on its first change.
        setException();
        // Set before the thread starts, so its loop condition is true on the first check.
        mFgApp = true;
        myThread = new Thread(mAppObserver);
        myThread.setPriority(Thread.MIN_PRIORITY);
        myThread.start();

        // Defaults to true, so the service runs in the foreground unless the user turns the
        // notification off.
        if (myPreference.getBoolean("prefNotific", true)) {
            showNotification();
        }

    }

    @Override
    public void onDestroy() {
        myPreference.unregisterOnSharedPreferenceChangeListener(this);
        // Stops the observer loop after its current sleep.
        mFgApp = false;
        // A null token removes every pending runnable on this handler, including sensor restarts,
        // guard timers and a pending stopSelf.
        handler.removeCallbacksAndMessages(null);
        // Receivers are only registered when the fingerprint feature is available
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mHomeReceiver != null) {
            unregisterReceiver(mHomeReceiver);
        }

        try {
            mSpassFingerprint.cancelIdentify();
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideNotification();
        super.onDestroy();
    }

    public Boolean isAnim(){
        Boolean notify = false;
        PackageManager pm = getPackageManager();
        // checkSignatures returns SIGNATURE_MATCH only when both packages are installed and their
        // signatures match, so the result is false whenever AUTOSTART is absent.
        if (pm.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
            notify = true;
        }
        return notify;
    }


    /** interface for clients that bind */
    private final IBinder mBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder, which gives in-process clients the service
        // object through getService.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method does not read it.
        return START_STICKY;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        GestureDetector getService() {
            return GestureDetector.this;
        }
    }

    /* RUNNABLE - SINGLE CLICK */
    Runnable mSinglePressed = new Runnable() {
        public void run() {
            // Opens the home screen unless the home guard is up.
            if (!isHomePress) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }

        }
    };

    Runnable homePress = new Runnable() {
        public void run() {
            // Ends the home guard; it is posted 750 ms after unlock, 1500 ms after the home key
            // and 700 ms after recents or assist.
            isHomePress = false;
        }
    };

    /* RUNNABLE - SCREEN OFF */
    Runnable justLockedOn = new Runnable() {
        public void run() {
            // Turns the screen off unless home, recents or unlock happened moments ago.
            if (!isHomePress) {
                Helper.screenOff(mContext);
            }
        }
    };

    Runnable wakeNow = new Runnable() {
        public void run() {
            if (!isHomePress) {
                screenOn();
            }
        }
    };

    private void screenOn() {
        // The guard is set before the wake lock, so the touch that wakes the screen cannot also
        // fire an action. The lock is held for 1000 ms and then released automatically.
        afterActionDelay = true;
        handler.removeCallbacks(afterActionTimer);
        handler.postDelayed(afterActionTimer, 1000);
        mWakeLockFull.acquire(1000);
    }

    public boolean isCallActive() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as an active call; only the idle state allows gesture
        // actions.
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /* Show Notification */
    @SuppressLint("NewApi") private void showNotification () {
        // Minimum priority keeps the ongoing notification low in the shade, and on Lollipop and
        // later VISIBILITY_SECRET hides it on the lock screen.
        Notification.Builder mBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.pref_memory))
                .setPriority(Notification.PRIORITY_MIN);
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        // Tapping opens the store page for the ".pro" package, or SettingsHome when isAnim reports
        // a matching signature.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.easyhome.pro"));
        if(isAnim()) {
            intent = new Intent(this, SettingsHome.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);
        Notification notificationNew = mBuilder.build();
        // These flags keep the notification from being swiped away while the service runs in the
        // foreground.
        notificationNew.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION, notificationNew);
    }

    /* Hide Notification */
    private void hideNotification () {
        // Passing true removes the notification together with foreground status; the service
        // itself keeps running.
        stopForeground(true);
    }

    /* Threads to observe foreground app */
    Runnable mAppObserver = new Runnable(){
        public void run() {
            // Polls every 1100 ms on a low-priority background thread and acts only when the
            // foreground package changes.
            while(mFgApp) {
                packageNameNow = getForegroundApp();
                if(!packageNameNow.equals(packageNameLast)) {
                    packageNameLast = packageNameNow;
                    // Entering an excluded app sets isStop and posts the stop runnable, so the
                    // cancellation that follows is not restarted by onFinished. Leaving such an
                    // app clears isStop and posts a start. Both are posted to the handler, so the
                    // sensor is only touched on the handler's thread.
                    if (appsExclude.contains(packageNameNow)) {
                        if(!isStop) {
                            handler.removeCallbacks(stopSensor);
                            handler.removeCallbacks(startSensor);
                            isStop = true;
                            handler.post(stopSensor);
                        }
                    } else {
                        if (isStop) {
                            isStop = false;
                            handler.post(startSensor);
                        }
                    }
                }
                try {
                    Thread.sleep(1100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }};

    /* Access to foreground app - usage stats from Lollipop on */
    @SuppressLint("NewApi")
    public String getForegroundApp() {
        // Returns an empty string when usage access gives no result or no app moved to the
        // foreground in the window; the observer treats "" like any other package name.
        String currentApp = "";
        if(SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
            if(usageStatsManager != null) {
                Calendar beginCal = Calendar.getInstance();
                // Looks back one hour. For example, with foreground events for packages A at t1
                // and B at t2 > t1, the loop ends with B.
                beginCal.add(Calendar.HOUR_OF_DAY, -1);

                Calendar endCal = Calendar.getInstance();

                UsageEvents usageEvents = usageStatsManager.queryEvents(beginCal.getTimeInMillis(), endCal.getTimeInMillis());
                UsageEvents.Event event = new UsageEvents.Event();

                // This local variable hides the lastTime field. It starts at 1, so any real event
                // timestamp is larger.
                long lastTime = 1;

                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);

                    long eventTime = event.getTimeStamp();
                    final int eventType = event.getEventType();

                    // The newest move to the foreground gives the current app.
                    if (eventTime > lastTime && eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastTime = eventTime;
                        currentApp = event.getPackageName();
                    }
                }

            }
        }
        else{
            /* AppDetector before Lollipop */
            ActivityManager.RecentTaskInfo focusedTaskInfo = null;
            @SuppressWarnings("deprecation")
            List<ActivityManager.RecentTaskInfo> mList = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            if (mList !=null) {
                // Before Lollipop the most recent task, limited to one entry, is taken as the app
                // in front.
                if (mList.size() > 0) focusedTaskInfo = mList.get(0);
                if (focusedTaskInfo !=null) currentApp = focusedTaskInfo.baseIntent.getComponent().getPackageName();
            }
        }
        return currentApp;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefRunning")) {
            // Turning prefRunning off stops the service after 700 ms; onDestroy then cancels the
            // sensor and removes the notification.
            if (!myPreference.getBoolean("prefRunning", false)) {
                Runnable stopLater = new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                };
                handler.postDelayed(stopLater,700);
            }
        } else if (key.equals("excludeList")) {
            // Rebuilds the exclusion list; the observer applies it at the next change of
            // foreground app.
            setException();
        } else if (key.equals("prefNotific")) {
            if (myPreference.getBoolean("prefNotific", true)) {
                showNotification();
            } else {
                hideNotification();
            }
        }
    }
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    // Starts the sensor when the screen is unlocked or lock-screen use is on, and
                    // otherwise cancels any open session so it does not run on the lock screen.
                    if(!km.inKeyguardRestrictedInputMode() || (myPreference.getBoolean("prefLockLock", false) && km.inKeyguardRestrictedInputMode())) {
                        startSensor();
                    } else {
                        stopSensor();
                    }

                }
                else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                    // After unlocking, the home guard is raised for 750 ms, and the long-action
                    // and post-action flags are cleared so an earlier delay cannot block later
                    // touches. The sensor is then started.
                    isHomePress = true;
                    longCalled=false;
                    afterActionDelay = false;
                    handler.postDelayed(homePress, 750);
                    startSensor();
                }

            }
        }
    }

    class InnerRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_ASSIST_INT = "voiceinteraction";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                // A broadcast without a reason extra is ignored.
                if (reason != null) {
                    // The home key raises the guard for 1500 ms, and recents or assist for 700 ms.
                    // This keeps fingerprint touches that go with these system actions from
                    // triggering gestures.
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        isHomePress = true;
                        handler.postDelayed(homePress, 1500);
                    }
                    else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        isHomePress = true;
                        handler.postDelayed(homePress, 700);
                    }
                    else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS) || reason.equals(SYSTEM_DIALOG_REASON_ASSIST) || reason.equals(SYSTEM_DIALOG_REASON_ASSIST_INT)) {
                        isHomePress = true;
                        handler.postDelayed(homePress, 700);
                    }
                }
            }
        }
    }

    public void setException() {
        // A new list replaces the old one each time the preference changes.
        appsExclude = new ArrayList<String>();
        String appsExcl = myPreference.getString("excludeList", "none");
        // Entries are package names separated by "|", and "none" means no exclusions. Java's split
        // drops trailing empties, so "a|b|" gives a and b. The break stops at the first empty
        // entry, so "a||b" keeps only a, and "|a" keeps nothing.
        if(!appsExcl.equals("none")) {
            for(String flat: appsExcl.split("\\|")) {
                if(flat.equals("")) break;
                appsExclude.add(flat);
            }
        }
    }

    /**
     * These five methods turn an action code into an implicit broadcast on the app's action name,
     * with an "Action" extra naming the request: settings, notif, power, back or recent.
     */
    public void set_down() {
        Intent broadcastNotif = new Intent("com.talvovex.easyhome");
        broadcastNotif.putExtra("Action", "settings");
        sendBroadcast(broadcastNotif);
    }
    public void note_down() {
        Intent broadcastNotif = new Intent("com.talvovex.easyhome");
        broadcastNotif.putExtra("Action", "notif");
        sendBroadcast(broadcastNotif);
    }
    public void power_down() {
        Intent broadcastNotif = new Intent("com.talvovex.easyhome");
        broadcastNotif.putExtra("Action", "power");
        sendBroadcast(broadcastNotif);
    }
    public void back() {
        Intent broadcastNotif = new Intent("com.talvovex.easyhome");
        broadcastNotif.putExtra("Action", "back");
        sendBroadcast(broadcastNotif);
    }
    public void recent() {
        Intent broadcastNotif = new Intent("com.talvovex.easyhome");
        broadcastNotif.putExtra("Action", "recent");
        sendBroadcast(broadcastNotif);
    }

    Runnable afterActionTimer = new Runnable() {
        public void run() {
            // Ends the post-action guard that screenOn and startTouchActionLong set for 500 or
            // 1000 ms.
            afterActionDelay = false;
        }
    };

    /* Vibration */
    public void vib() {
        // The seekVibrIntense setting is used as the vibration length in milliseconds, 25 by
        // default. Nothing vibrates while the home guard is up.
        int intense =myPreference.getInt("seekVibrIntense", 25);
        if(!isHomePress) {
            vibe.vibrate(intense);
        }
    }
}
