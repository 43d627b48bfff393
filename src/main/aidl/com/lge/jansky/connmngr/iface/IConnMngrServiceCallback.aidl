package com.lge.jansky.connmngr.iface;

interface IConnMngrServiceCallback {
	void onProgressLogin(int progress, int error);
	void onProgressLogout(int progress, int error);
	void onProgressActivateLine(int progress, int error);
	void onProgressDeactivateLine(int progress, int error);
	void onUpdateE911AddressForLogin(String serverUrl, String serverData);
	void onUpdateE911AddressForActivateLine(String serverUrl, String serverData);
}
