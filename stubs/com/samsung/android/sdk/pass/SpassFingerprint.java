/*
 * Stand-in for the Samsung Pass SDK, the fingerprint sensor's device SDK, which no registry
 * serves. The phone has no finger registered until registerFinger registers one. startIdentify
 * keeps its listener until cancelIdentify; a touch on the sensor is that listener's onStarted(),
 * which a run reaches through identifyListener(). Results come on the main thread, as from a device.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {
    private static final int STATUS_USER_CANCELLED = 8;

    private static boolean fingerRegistered = false;
    private static volatile IdentifyListener identifying = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return fingerRegistered;
    }

    public void registerFinger(Context context, final RegisterListener listener) {
        fingerRegistered = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished();
            }
        });
    }

    public void startIdentify(IdentifyListener listener) {
        if (!fingerRegistered) {
            throw new IllegalStateException("No finger registered");
        }
        identifying = listener;
        listener.onReady();
    }

    public void cancelIdentify() {
        final IdentifyListener cancelled = identifying;
        if (cancelled == null) {
            throw new IllegalStateException("Identify is not running");
        }
        identifying = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled.onFinished(STATUS_USER_CANCELLED);
            }
        });
    }

    /** The listener of the identify that is running, or null: where a touch on the sensor goes. */
    public static IdentifyListener identifyListener() {
        return identifying;
    }

    /** Back to a phone with no finger registered and nothing identifying. */
    public static void reset() {
        fingerRegistered = false;
        identifying = null;
    }
}
