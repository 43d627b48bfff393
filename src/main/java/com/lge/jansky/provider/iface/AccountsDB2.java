/*
 * The accounts table: a single row recording a logout in progress, so that a logout interrupted
 * by a lost connection or a restart is finished later. The row is added by setLogoutProgress and
 * removed by reset once the account data is gone.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

import com.lge.lib.util.StringUtil;

public class AccountsDB2 extends AbstractDB {

	private final CredentialsNV mCredentialsNV;

	public AccountsDB2(Context context) {
		super(context, "accounts");
		mCredentialsNV = new CredentialsNV(context);
	}

	public Account getAccount() {
		return queryFirst(null, null, c -> new Account(getInt(c, "logout_progress")));
	}

	public boolean isLogoutInProgress() {
		Account account = getAccount();
		return account != null && account.mLogoutProgress != 0;
	}

	/**
	 * 1: logout keeping the synced data, 2: logout removing it.
	 */
	public void setLogoutProgress(int progress) {
		ContentValues values = new ContentValues();
		values.put("logout_progress", progress);
		insertOrUpdate(values, null, null);
	}

	/**
	 * True when the account signed in with its own account id, i.e. credentials hold OAUTH_TMOBILE_ID.
	 */
	public boolean isRealTmoID() {
		return !StringUtil.empty(mCredentialsNV.getString("OAUTH_TMOBILE_ID", null));
	}

	public static class Account {
		public int mLogoutProgress;

		Account(int logoutProgress) {
			mLogoutProgress = logoutProgress;
		}
	}
}
