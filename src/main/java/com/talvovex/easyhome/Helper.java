/*
 * Static helpers for system actions: going home, switching back to the previous app, locking the
 * screen, opening search or the camera, and checking which permissions and hardware are present.
 * Methods that launch from a plain Context add FLAG_ACTIVITY_NEW_TASK, since a non-Activity
 * context cannot start an activity without it. Several catch launch failures, so a missing target
 * app only logs. The checks read the default SharedPreferences key "prefMethod" or query system
 * services such as UsageStatsManager, FingerprintManager and DevicePolicyManager. No state is kept
 * between calls apart from the constants.
 */
package com.talvovex.easyhome;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Helper {
    /**
     * Read once at class load; recentAppToggle uses it to choose between usage events and recent
     * tasks.
     */
    private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;
    /**
     * Taken from the runtime package of this class, so PACKAGE_NAME_PRO below becomes
     * "com.talvovex.easyhome.pro" here.
     */
    public static final String PACKAGE_NAME = Helper.class.getPackage().getName();
    public static final String PACKAGE_NAME_PRO = PACKAGE_NAME+".pro";


    private static final float MIN_SCALE = 0.95f;
    private static final float MIN_ALPHA = 0.92f;


    /**
     * True only when both packages are installed and signed with matching certificates.
     * PackageManager reports a different result, such as an unknown package, when the ".pro"
     * package is absent.
     */
    public static Boolean isAnim(Context context) {
        PackageManager manager = context.getPackageManager();
        int match = manager.checkSignatures(PACKAGE_NAME,PACKAGE_NAME_PRO);
        return match == PackageManager.SIGNATURE_MATCH;
    }


    /**
     * Tries the store app's market scheme first. When no activity handles it, the
     * ActivityNotFoundException switches to the store's web page, and that second start is not
     * guarded.
     */
    public static void goPro(Context context){
        try {
            Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+PACKAGE_NAME_PRO));
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            Intent goMarket= new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+PACKAGE_NAME_PRO));
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goMarket);
        }
    }

    /**
     * Expects a crash log named "stack.trace" in app-private storage and offers it once as an
     * email report.
     */
    public static void checkForCrash(final Context c){
        String crashlist = "";
        // Each line is appended with a newline, then three more newlines follow, so a file with
        // lines "a" and "b" becomes "a\nb\n\n\n\n". A missing file leaves crashlist empty and
        // nothing is sent. An I/O error mid-read keeps the lines read so far.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.openFileInput("stack.trace")))) {
            String line;
            while ((line = in.readLine()) != null) {
                crashlist+= line + "\n";
            }
            crashlist+="\n"+"\n"+"\n";
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {}

        if(!crashlist.equals("")) {

            Intent i = new Intent(android.content.Intent.ACTION_SEND);

            String versionstring = getPackageVersion(c);
            String payloadType = "message/rfc822";
            String receiver = "crashreports@mail.example";
            String androidVersion = "Android "+android.os.Build.VERSION.SDK_INT+"\n\n";
            String subject = versionstring+" - Error report";
            String body = androidVersion+crashlist+"\n";

            // EXTRA_EMAIL must be a String array even for a single receiver.
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receiver });
            i.putExtra(android.content.Intent.EXTRA_TEXT, body);
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            i.setType(payloadType);
            // The chooser is started without FLAG_ACTIVITY_NEW_TASK, so c has to be a context that
            // may start activities directly, such as an Activity.
            c.startActivity(Intent.createChooser(i, "easyHome crashed! \nPlease mail error report:"));
            // Both files are deleted as soon as the chooser opens, whether or not the user sends
            // the mail, so a crash is reported at most once.
            c.deleteFile("stack.trace");
            c.deleteFile("stack.trace_notif");
        }
    }

    /**
     * Yields "easyHome <versionName> (<versionCode>)", e.g. "easyHome 2.1 (21)". If the package
     * lookup fails, the stack trace is logged and the report subject starts without a version.
     */
    private static String getPackageVersion(Context c) {
        String versionstring = "";
        PackageInfo pi = null;
        try {
            pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(pi!=null) versionstring = "easyHome "+pi.versionName+" ("+pi.versionCode+")";
        return versionstring;
    }

    /**
     * Usage access is inferred rather than read: stats for the last hour are queried, and any
     * non-empty result counts as granted, because the query returns an empty list without that
     * permission. There is no SDK check here, so callers must be on Lollipop or later.
     */
    @SuppressLint("NewApi")
    public static boolean hasUsage(Context mContext) {
        boolean isPermitted = false;
        Calendar beginCal = Calendar.getInstance();
        beginCal.add(Calendar.HOUR_OF_DAY, -1);
        Calendar endCal = Calendar.getInstance();

        UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            List<UsageStats> queryUsageStats = usageStatsManager
                    .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
            if (queryUsageStats != null && queryUsageStats.size() > 0) {
                isPermitted = true;
            }
        }

        return isPermitted;
    }

    /**
     * All four must hold on Marshmallow or later: a secured lock screen, a fingerprint service,
     * detected hardware and at least one enrolled finger. Older versions always report false.
     */
    public static boolean hasFingerprint(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager)
                    mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            return km.isDeviceSecure() && fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    /**
     * Defaults to "1", so an unset preference counts as needing device admin.
     */
    public static boolean isAdminNeeded(Context mContext) {
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        return myPreference.getString("prefMethod", "1").equals("1");
    }

    public static boolean isOverlayNeeded(Context mContext) {
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Needs both the "3" setting and Marshmallow; below that it is false even when "3" is
        // chosen.
        return myPreference.getString("prefMethod", "1").equals("3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Only opens the system screen that asks the user to enable DevAdminRec; the outcome is not
     * awaited, so callers must test isAdminActive later, as screenOff does.
     */
    public static void activateAdmin(Context mContext) {
        ComponentName mDeviceAdminSample = new ComponentName(mContext, DevAdminRec.class);
        DevicePolicyManager mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
        mContext.startActivity(intent);
    }

    /**
     * Switches to the app used before the current one. It collects recent packages newest first
     * and removes repeats, then skips the system UI, the home app and packages without a launch
     * intent, trying positions 1 to 4 at most.
     */
    @SuppressLint("NewApi")
    static void recentAppToggle(Context mContext){
        Log.i("recentAppToggle", "recentAppToggle");
        List<String> pkgNameNoti = new ArrayList<String>();
        List<String> pkgNameTemp = new ArrayList<String>();

        UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        // The Lollipop path reads usage events from the last ten hours and needs usage access (see
        // hasUsage). Older systems get at most five recent tasks instead.
        if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP && usageStatsManager != null) {
            Calendar beginCal = Calendar.getInstance();
            beginCal.add(Calendar.HOUR_OF_DAY, -10);
            Calendar endCal = Calendar.getInstance();

            UsageEvents usageEvents = usageStatsManager
                    .queryEvents(beginCal.getTimeInMillis(), endCal.getTimeInMillis());

            UsageEvents.Event event = new UsageEvents.Event();

            // Events arrive oldest first. Only foreground moves with a strictly later timestamp
            // are prepended, so moves to A at 10, B at 20 and C at 20 give [B, A]. Starting at 1
            // drops events stamped 0 or 1.
            long lastTime = 1;
            while (usageEvents.hasNextEvent()) {
                // newest package ends up first
                usageEvents.getNextEvent(event);
                long time = event.getTimeStamp();
                if (time > lastTime && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    lastTime = time;
                    String pkg = event.getPackageName();
                    pkgNameTemp.add(0, pkg);
                }
            }
        } else {
            //Older android versions
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // getRecentTasks lists the newest task first, matching the order built on the other
            // path.
            List< ActivityManager.RecentTaskInfo > taskList = am.getRecentTasks(5, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            if (taskList != null) {
                for (ActivityManager.RecentTaskInfo app : taskList) {
                    pkgNameTemp.add(app.baseIntent.getComponent().getPackageName());
                }
            }
        }
        //Remove duplicates
        for (String pkg : pkgNameTemp) {
            if(!pkgNameNoti.contains(pkg)) {
                pkgNameNoti.add(pkg);
            }
        }

        //LauncherPackage
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // For HOME, resolveActivity returns the chosen default launcher.
        ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
        String defaultHomePackage;
        // no default launcher chosen yet (resolver is "android")
        if (res.activityInfo == null || res.activityInfo.packageName.equals("android")) {
            defaultHomePackage = "com.android.launcher";
        } else {
            defaultHomePackage = res.activityInfo.packageName;
        }
        String systemUI = "com.android.systemui";


        // Index 0 is taken as the app now in front, so the search starts at 1. For [A, systemui,
        // home, B], index 1 and then index 2 are rejected, and B at index 3 is chosen. A candidate
        // reached at the deepest available index is used without its own test.
        String lastApp = "";
        if (pkgNameNoti.size()>1) {
            lastApp = pkgNameNoti.get(1);

            if ((lastApp.equals(systemUI) || lastApp.equals(defaultHomePackage)
                    || mContext.getPackageManager().getLaunchIntentForPackage(lastApp) == null)
                    && pkgNameNoti.size()>2) {
                lastApp = pkgNameNoti.get(2);
                if ((lastApp.equals(systemUI) || lastApp.equals(defaultHomePackage)
                        || mContext.getPackageManager().getLaunchIntentForPackage(lastApp) == null)
                        && pkgNameNoti.size()>3) {
                    lastApp = pkgNameNoti.get(3);
                    if ((lastApp.equals(systemUI) || lastApp.equals(defaultHomePackage)
                            || mContext.getPackageManager().getLaunchIntentForPackage(lastApp) == null)
                            && pkgNameNoti.size()>4) {
                        lastApp = pkgNameNoti.get(4);
                    }
                }
            }
        }

        Intent intentLaunch = mContext.getPackageManager().getLaunchIntentForPackage(lastApp);
        // No launchable candidate was found, so the user only sees the pref_multi message.
        if (intentLaunch == null) {
            Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.pref_multi), Toast.LENGTH_SHORT).show();
        } else {
            // REORDER_TO_FRONT brings an existing activity of that app forward instead of stacking
            // a new copy; NEW_TASK allows the start from a non-Activity context.
            intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intentLaunch);
        }
    }

    /**
     * Starting home can fail without stopping the method; the close-dialogs broadcast is sent
     * afterwards in every case, to dismiss open system dialogs.
     */
    static void home(Context mContext){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            mContext.startActivity(i);
        }catch(Exception e){
            e.printStackTrace();
        }
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.sendBroadcast(closeDialog);
    }

    /**
     * Any failure to start the web-search action falls back to googleNow.
     */
    static void googleAssist(Context mContext){
        Intent localIntent = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            mContext.startActivity(localIntent);
        }catch(Exception e){
            googleNow(mContext);
        }
    }

    /**
     * Targets an explicit activity class in the search app; if that app or class is missing, the
     * exception is only logged.
     */
    static void googleNow(Context mContext){
        Intent intents = new Intent(Intent.ACTION_MAIN);
        if (intents != null) {
            intents.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                mContext.startActivity(intents);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Locks only when this app's admin is active and the screen is on; otherwise it does nothing.
     * The admin check comes first because lockNow throws a SecurityException without an active
     * admin.
     */
    static void screenOff(Context mContext){
        ComponentName mDeviceAdminSample = new ComponentName(mContext, DevAdminRec.class);
        DevicePolicyManager mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (mDPM.isAdminActive(mDeviceAdminSample) && pm.isScreenOn()) {
            Log.i("Scan", "off");
            mDPM.lockNow();
        }
    }

    /**
     * Asks for any still-image camera app; the reorder flags resume a running camera instead of
     * starting another. A missing camera app is only logged.
     */
    static void camera(Context mContext){
        Intent camera_intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
        camera_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        camera_intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            mContext.startActivity(camera_intent);
        } catch (Exception e){e.printStackTrace();}
    }
}
