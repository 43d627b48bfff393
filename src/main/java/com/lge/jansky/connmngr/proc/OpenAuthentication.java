/*
 * Drives the OAuth exchanges with an IAM service. It trades an authorization code for tokens and
 * stores them in CredentialsNV, fetches the user's email with an access token, and signs a token
 * out. One shared instance reuses a single IAMClient. Each method sets that client's host URL just
 * before its request, so the host left by one call does not carry over to the next. Every failure
 * is wrapped as ConnMngrException with first argument 2.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.iam.IAMClient;
import com.lge.lib.iam.IAMException;
import com.lge.lib.iam.param.GetTokenRequest;
import com.lge.lib.iam.param.GetTokenResponse;
import com.lge.lib.iam.param.RevokeTokenRequest;
import com.lge.lib.iam.param.RevokeTokenResponse;
import com.lge.lib.iam.param.UserProfileRequest;
import com.lge.lib.iam.param.UserProfileResponse;
import com.lge.lib.util.log.Logger;

public class OpenAuthentication {

	private static OpenAuthentication sInstance = null;

	/**
	 * These initializers run when getInstance first builds the instance, so AppContext.get() must
	 * already return a context by then.
	 */
	private Context mContext = AppContext.get();
	private CredentialsNV mCredentialsNV = new CredentialsNV(mContext);
	private JanskyConfig mJanskyConfig = new JanskyConfig(mContext);

	private IAMClient mIamClient = new IAMClient();

	private OpenAuthentication() {
	}

	public static synchronized OpenAuthentication getInstance() {
		if (sInstance == null) {
			sInstance = new OpenAuthentication();
		}
		return sInstance;
	}

	public void cancel() {
		Logger.E("cancel");

		if (mIamClient != null) {
			mIamClient.cancel();
		}
	}

	/**
	 * The code is logged only in hidden form. A response without an access token throws
	 * IAMException(3), which becomes ConnMngrException(2, e), and nothing is stored.
	 */
	public void retrieveToken(String code) throws ConnMngrException {
		Logger.V("retrieveToken :: code(%s)", Logger.getHiddenString(code));

		try {
			String tokenHost = mJanskyConfig.getEntitlementServerTokenUri();

			mIamClient.setHostUrl(tokenHost);

			GetTokenRequest request = new GetTokenRequest();
			request.mCode = code;
			request.mClientId = mJanskyConfig.getIAMOAuthClientIdNSDS();
			request.mClientSecret = null;
			request.mRedirectUri = mJanskyConfig.getEntitlementServerRedirectUri();

			GetTokenResponse response = mIamClient.getToken(request);
			Logger.D(response.toString());

			if (response.mAccessToken == null) {
				throw new IAMException(IAMException.ERROR_INVALID_SERVER_RESPONSE);
			}

			// The keys are written one at a time with values as returned, nulls included, so a
			// failure partway leaves the earlier keys already updated.
			mCredentialsNV.setString("OAUTH_TOKEN_TYPE", response.mTokenType);
			mCredentialsNV.setString("OAUTH_ACCESS_TOKEN", response.mAccessToken);
			mCredentialsNV.setLong("OAUTH_EXPIRE_DATE", response.mExpireDate);
			mCredentialsNV.setString("OAUTH_REFRESH_TOKEN", response.mRefreshToken);
			mCredentialsNV.setString("OAUTH_SCOPE", response.mScope);
			mCredentialsNV.setString("OAUTH_TMOBILE_ID", response.mTMobileId);
		}
		catch (Exception e) {
			throw new ConnMngrException(2, e);
		}
	}

	public void retrieveUserProfile(String accessToken) throws ConnMngrException {
		Logger.V("retrieveUserProfile");

		// A null token is rejected before any network call, with ConnMngrException(2, 1).
		if (accessToken == null) {
			throw new ConnMngrException(2, 1);
		}

		try {
			UserProfileRequest request = new UserProfileRequest();
			request.mAuthorization = "Bearer " + accessToken;

			String profileHost = mJanskyConfig.getIAMConsumerProfileUri();
			mIamClient.setHostUrl(profileHost);

			UserProfileResponse response = mIamClient.getUserProfile(request);
			Logger.D(response.toString());

			mCredentialsNV.setString("USER_EMAIL", response.mEmail);
		}
		catch (Exception e) {
			throw new ConnMngrException(2, e);
		}
	}

	public void revokeToken(String accessToken) throws ConnMngrException {
		Logger.V("revokeToken");

		try {
			// The sign-out host comes from the IAM_SIGNOUT_URL setting rather than from JanskyConfig
			// like the other hosts; unset, it is the fixed production address.
			String tokenHost = new SettingsNV(mContext).getString("IAM_SIGNOUT_URL",
					"https://account.carrier.example/oauth2/v1/signout");

			mIamClient.setHostUrl(tokenHost);

			RevokeTokenRequest request = new RevokeTokenRequest();
			request.mToken = accessToken;
			// The stored AUTH_COOKIE is sent along, null if none was saved; the stored OAuth keys
			// are left unchanged.
			request.mCookie = mCredentialsNV.getString("AUTH_COOKIE", null);

			RevokeTokenResponse response = mIamClient.revokeToken(request);
			Logger.D(response.toString());
		}
		catch (Exception e) {
			throw new ConnMngrException(2, e);
		}
	}
}
