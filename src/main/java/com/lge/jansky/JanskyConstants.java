/*
 * Constants shared by the service's clients.
 */
package com.lge.jansky;

import android.os.Build;

public class JanskyConstants {
	/** Sent to the identity server as the Device-Agent header: the device's maker and model. */
	public static final String DEVICE_AGENT = Build.MANUFACTURER + " " + Build.MODEL;
}
