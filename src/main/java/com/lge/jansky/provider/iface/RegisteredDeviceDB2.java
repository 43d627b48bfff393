/*
 * The registered_device table: the devices registered to the account, keyed by device id, with
 * their names and types.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class RegisteredDeviceDB2 extends AbstractDB {

	public RegisteredDeviceDB2(Context context) {
		super(context, "registered_device");
	}

	/**
	 * Adds the device, replacing a row with the same device id.
	 */
	public void addDevice(RegisteredDevice device) {
		ContentValues values = new ContentValues();
		values.put("device_id", device.mDeviceId);
		values.put("device_name", device.mDeviceName);
		values.put("device_type", device.mDeviceType);
		insert(values);
	}

	public RegisteredDevice getDevice(String deviceId) {
		return queryFirst("device_id=?", new String[] {deviceId}, c -> new RegisteredDevice(
				getString(c, "device_id"), getString(c, "device_name"), getInt(c, "device_type")));
	}

	public void updateDeviceName(String deviceId, String deviceName) {
		ContentValues values = new ContentValues();
		values.put("device_name", deviceName);
		update(values, "device_id=?", new String[] {deviceId});
	}

	/**
	 * Removes the device's row.
	 */
	public void removeDeviceName(String deviceId) {
		delete("device_id=?", new String[] {deviceId});
	}

	public static class RegisteredDevice {
		public String mDeviceId;
		public String mDeviceName;
		public int mDeviceType;

		public RegisteredDevice(String deviceId, String deviceName, int deviceType) {
			mDeviceId = deviceId;
			mDeviceName = deviceName;
			mDeviceType = deviceType;
		}
	}
}
