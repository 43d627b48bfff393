package com.lge.jansky.connmngr.iface;

import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.connmngr.iface.IConnMngrServiceCallback;

interface IConnMngrService {
	boolean registerCallback(IConnMngrServiceCallback callback);
	boolean unregisterCallback(IConnMngrServiceCallback callback);
	void login(String authorizationCode, boolean skipE911AddressCheck);
	void logout();
	void activatePrimaryLine();
	void activateLine(long msisdn64, boolean skipE911AddressCheck, boolean forceE911AddressUpdate, boolean requestImsReg);
	void deactivateLine(long msisdn64, boolean requestImsReg);
	ConnMngrResult refreshServiceProvision();
	ConnMngrResult refreshSit(long msisdn64);
	ConnMngrResult retrieveDeviceConfig();
	ConnMngrResult registerPushToken(long msisdn64);
	ConnMngrResult removePushToken(long msisdn64);
	ConnMngrResult setDeviceName(String deviceName);
	ConnMngrResult setFriendlyName(long msisdn64, String friendlyName);
	void cancelActivation();
}
