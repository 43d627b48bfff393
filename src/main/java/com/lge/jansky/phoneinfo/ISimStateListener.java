package com.lge.jansky.phoneinfo;

public interface ISimStateListener {
	/** simReady: the SIM is loaded, so its IMSI can be read. */
	void onSimStateChanged(boolean simReady);
}
