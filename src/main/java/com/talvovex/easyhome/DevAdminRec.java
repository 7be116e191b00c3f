/*
 * Device-admin receiver; enabling it runs no app code, since onEnabled is empty.
 */
package com.talvovex.easyhome;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DevAdminRec extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context c, Intent i) {
	}
}
