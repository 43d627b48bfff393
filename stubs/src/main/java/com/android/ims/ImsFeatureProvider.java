/*
 * Stand-in for the phone's IMS feature check (com.android.ims.ImsFeatureProvider, part of the
 * phone's framework, not served by any registry). The phone declares the feature as the system
 * feature com.android.ims.feature.jansky; only the member the app calls is here.
 */
package com.android.ims;

import android.content.Context;

public class ImsFeatureProvider {
	private static final String FEATURE_JANSKY = "com.android.ims.feature.jansky";

	/** Whether the phone supports extra lines on this device. */
	public static boolean hasJansky(Context context) {
		return context.getPackageManager().hasSystemFeature(FEATURE_JANSKY);
	}
}
