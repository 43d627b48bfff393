/*
 * Stand-in for Google's instance id (com.google.android.gms.iid.InstanceID; no registry serves it).
 * It hands out one push token per sender and scope: the first request generates a random token and
 * keeps it in the app's preferences, later requests return the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	/** Every instance of the app reads and writes the same kept tokens. */
	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/** authorizedEntity is the sender id; extras are not used. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = authorizedEntity + "|" + scope;
		String token = mPrefs.getString(key, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			mPrefs.edit().putString(key, token).apply();
		}
		return token;
	}
}
