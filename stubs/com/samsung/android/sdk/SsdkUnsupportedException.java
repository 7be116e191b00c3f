/*
 * Stand-in for the Samsung Pass SDK, the fingerprint sensor's device SDK, which no registry
 * serves: thrown by Spass.initialize on a phone without the sensor.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
