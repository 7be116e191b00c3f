/*
 * Stand-in for the Samsung Pass SDK, the fingerprint sensor's device SDK, which no registry
 * serves. It stands for a phone with the sensor; a run or test may switch it to a phone without.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    /** Whether this phone has the fingerprint sensor. */
    public static boolean sensorPresent = true;

    private boolean initialized = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!sensorPresent) {
            throw new SsdkUnsupportedException("This device has no fingerprint sensor");
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        return initialized && type == DEVICE_FINGERPRINT;
    }
}
