/*
 * Builds every intent the service sends. Service intents name their component, since a service can
 * only be started by an explicit intent; the actions and extras are those their receivers read
 * (JanskyService.onStartCommand and its broadcast receiver).
 */
package com.lge.jansky;

import android.content.Intent;
import android.provider.Settings;

import com.lge.jansky.provider.iface.MyLinesDB2;

import java.util.ArrayList;

public class IntentUtil {
	private static final String PACKAGE_SERVICE = "com.lge.jansky.service";
	private static final String CLASS_JANSKY_SERVICE = "com.lge.jansky.service.JanskyService";
	/** The settings app, which shows the lines and their icons. */
	private static final String PACKAGE_SETTINGS = "com.lge.jansky.settings";

	private static final String EXTRA_LINE_ID = "line_id";
	private static final String EXTRA_LINE_IDS = "line_ids";
	private static final String EXTRA_REMOVE_CACHE = "remove_cache";
	private static final String EXTRA_STATE = "state";

	/** Not "com.lge.jansky.action.IMS_REG_STATE": ImsRegStateWatcher listens for that one. */
	private static final String ACTION_IMS_REG_STATE_CHANGED = "com.lge.jansky.linemanager.action.IMS_REG_STATE_CHANGED";

	public static Intent getSitExpiredIntent(long lineId) {
		return getServiceIntent("com.lge.jansky.service.action.TOKEN_EXPIRED").putExtra(EXTRA_LINE_ID, lineId);
	}

	public static Intent getAddHuntGroupIntent(long lineId) {
		return getServiceIntent("com.lge.jansky.service.action.ADD_HUNT_GROUP").putExtra(EXTRA_LINE_ID, lineId);
	}

	public static Intent getRemoveAccountIntent(boolean removeCache) {
		return getServiceIntent("com.lge.jansky.linemanager.action.REMOVE_ACCOUNT").putExtra(EXTRA_REMOVE_CACHE, removeCache);
	}

	public static Intent getLineActivatedIntent(long lineId) {
		return new Intent("com.lge.jansky.linemanager.action.LINE_ACTIVATED").putExtra(EXTRA_LINE_ID, lineId);
	}

	public static Intent getLineDeactivatedIntent(long lineId) {
		return new Intent("com.lge.jansky.linemanager.action.LINE_DEACTIVATED").putExtra(EXTRA_LINE_ID, lineId);
	}

	public static Intent getLineRefreshedIntent(long lineId) {
		return new Intent("com.lge.jansky.linemanager.action.LINE_REFRESHED").putExtra(EXTRA_LINE_ID, lineId);
	}

	public static Intent getLineRemovedIntent(ArrayList<Long> lineIds) {
		return new Intent("com.lge.jansky.linemanager.action.LINE_REMOVED").putExtra(EXTRA_LINE_IDS, toArray(lineIds));
	}

	public static Intent getImsRegStateChangedIntent(int regState) {
		return new Intent(ACTION_IMS_REG_STATE_CHANGED).putExtra(EXTRA_STATE, regState);
	}

	public static Intent getLoginIntent() {
		return new Intent("com.lge.jansky.linemanager.action.LOGIN");
	}

	/** Carries the ids of the account's lines; none when there is no line database. */
	public static Intent getLogoutIntent(boolean removeCache, MyLinesDB2 myLinesDB) {
		Intent intent = new Intent("com.lge.jansky.linemanager.action.LOGOUT").putExtra(EXTRA_REMOVE_CACHE, removeCache);
		if (myLinesDB != null) {
			ArrayList<Long> lineIds = new ArrayList<>();
			for (MyLinesDB2.MyLine line : myLinesDB.getAllLines()) {
				lineIds.add(line.getId());
			}
			intent.putExtra(EXTRA_LINE_IDS, toArray(lineIds));
		}
		return intent;
	}

	/** Opens the platform's add-account screen for the service's account type. */
	public static Intent getAddJanskyAccountIntent() {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.lge.jansky.account" });
		return intent;
	}

	/** Asks the settings app to give the newly activated line its icon. */
	public static Intent getAssignLineIconIntent() {
		return new Intent("com.lge.jansky.linemanager.action.ASSIGN_LINE_ICON").setPackage(PACKAGE_SETTINGS);
	}

	private static Intent getServiceIntent(String action) {
		return new Intent(action).setClassName(PACKAGE_SERVICE, CLASS_JANSKY_SERVICE);
	}

	private static long[] toArray(ArrayList<Long> list) {
		long[] array = new long[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}
}
