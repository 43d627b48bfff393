package com.lge.jansky.token.iface;

import com.lge.jansky.token.iface.ITokenServiceCallback;

interface ITokenService {
	boolean registerCallback(ITokenServiceCallback callback);
	boolean unregisterCallback(ITokenServiceCallback callback);
	void refreshSIToken(long lineId);
	void updateVvmActivationStatus(long msisdn, int vvmActivationStatus);
	int getVvmActivationStatus(long msisdn);
	String getDeviceConfig(int tagValue);
}
