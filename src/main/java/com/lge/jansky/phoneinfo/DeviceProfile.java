/*
 * The device's identity as the servers see it, read from the phone: its IMEI, its name, its
 * device group, its IMSI and the SIM's number. The hidden settings' device group overrides the
 * default one.
 */
package com.lge.jansky.phoneinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.StringUtil;

public class DeviceProfile {

	/**
	 * The device id sent to the entitlement server and kept with the registered devices: the IMEI
	 * as a URN (RFC 7254: TAC-serial-spare digit 0), Base64 without wrapping, the form the
	 * registered-device rows are keyed by. Null without an IMEI.
	 */
	public static String getDeviceId(Context context) {
		String imei = getRawDeviceId(context);
		if (StringUtil.empty(imei) || imei.length() < 14) {
			return null;
		}
		String urn = "urn:gsma:imei:" + imei.substring(0, 8) + "-" + imei.substring(8, 14) + "-0";
		return StringUtil.encodeBase64(urn, Base64.NO_WRAP);
	}

	/** The bare IMEI. */
	public static String getRawDeviceId(Context context) {
		return getTelephonyManager(context).getDeviceId();
	}

	/** The name the user gave the device, else its model. */
	public static String getDeviceName(Context context) {
		String name = Settings.System.getString(context.getContentResolver(), "lg_device_name");
		return StringUtil.empty(name) ? Build.MODEL : name;
	}

	/** The group set in the hidden settings, else the device's model. */
	public static String getDeviceGroup(Context context) {
		String group = new SettingsNV(context).getString("HIDDEN_DC_DEVICE_GROUP", "");
		return StringUtil.empty(group) ? Build.MODEL : group;
	}

	/** The IMSI the device connects with: the SIM's own. */
	public static String getVimsi(Context context) {
		return getTelephonyManager(context).getSubscriberId();
	}

	/** The SIM's phone number; empty or null when the SIM does not hold one. */
	public static String getMsisdnFromSim(Context context) {
		return getTelephonyManager(context).getLine1Number();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
