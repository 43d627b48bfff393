/*
 * Keeps an AKA token accepted by an SES server. It first sends the stored token back to be
 * checked. Only if that check fails does it run a three-step exchange: fetch an AKA challenge,
 * compute the answer through AKALib, and trade that answer for a new token, which is then written
 * to the database. One shared instance holds the application context and the SESClient, so
 * initialize must run before any other call. Server and AKA failures reach callers as
 * ConnMngrException with first argument 3 or 20.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.aka.AKAException;
import com.lge.lib.aka.AKALib;
import com.lge.lib.ses.SESClient;
import com.lge.lib.ses.SESErrorCode;
import com.lge.lib.ses.SESException;
import com.lge.lib.ses.SESRequest;
import com.lge.lib.ses.SESResponse;
import com.lge.lib.ses.param.Msg3gppAuthenticationRequest;
import com.lge.lib.ses.param.Msg3gppAuthenticationResponse;
import com.lge.lib.util.log.Logger;

public class EAPAuthentication {

	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls still get the
	 * same object.
	 */
	private static EAPAuthentication sEAPAuthentication = null;

	private Context mAppContext = null;
	private SESClient mSesClient = null;

	private EAPAuthentication() {
	}

	public static synchronized EAPAuthentication getInstance() {
		if (sEAPAuthentication == null) {
			sEAPAuthentication = new EAPAuthentication();
		}

		return sEAPAuthentication;
	}

	/**
	 * Reads SES_HOST from SettingsNV and passes it to SESClient unchanged, null when unset;
	 * calling again replaces both shared fields.
	 */
	public void initialize(Context context) {
		Logger.D("initialize");

		String sesHost = new SettingsNV(context).getString("SES_HOST", null);

		mAppContext = context.getApplicationContext();
		mSesClient = new SESClient(sesHost);
	}

	/**
	 * The && short-circuits, so the refresh exchange only runs when the stored token is rejected.
	 * ConnMngrException from the inner steps, such as code 20 from a bad server code, is not
	 * caught here and passes up unchanged.
	 */
	public synchronized void updateIfNecessary() throws ConnMngrException {
		try {
			if (validateToken() == false && updateToken() == false) {
				throw new ConnMngrException(3, 1);
			}
		}
		catch (AKAException e) {
			Logger.E(e);
			throw new ConnMngrException(3, e);
		}
		catch (SESException e) {
			Logger.E(e);
			throw new ConnMngrException(3, e);
		}
	}

	/**
	 * Not synchronized, so it can run from another thread while updateIfNecessary holds the lock
	 * and is blocked in a post.
	 */
	public void cancel() {
		Logger.E("cancel ----------------------------------------------------------------------");
		mSesClient.cancel();
	}

	/**
	 * Returns false without any network call when no token is stored. Returns true only when the
	 * server answers with response code 1000; any other code means the token must be refreshed.
	 */
	private boolean validateToken() throws AKAException, SESException, ConnMngrException {
		Logger.D("validateToken");

		String imsiEap = AKALib.getImsiEap(mAppContext);
		String akaToken = new CredentialsNV(mAppContext).getString("AKA_TOKEN_VALUE", null);
		if (akaToken == null) {
			Logger.W("No AKA token exist");
			return false;
		}

		// Request type 100 carries the stored token in the fifth argument; the reply is looked up
		// under the same key 100.
		Msg3gppAuthenticationRequest authReq = new Msg3gppAuthenticationRequest(
				100,
				DeviceProfile.getDeviceId(mAppContext),
				DeviceProfile.getDeviceName(mAppContext),
				imsiEap,
				akaToken,
				null,
				null);

		SESRequest request = new SESRequest(authReq);

		SESResponse response = mSesClient.post(null, request);
		if (!response.has(100)) {
			throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
		}

		Msg3gppAuthenticationResponse resAuth = (Msg3gppAuthenticationResponse) response.get(100);

		return resAuth.mResponseCode == SESErrorCode.E1000_REQUEST_SUCCESSFUL;
	}

	/**
	 * The steps must run in this order because the challenge answer is computed from the server's
	 * challenge and then sent to get the token. The new token is saved with the current time in
	 * milliseconds.
	 */
	private boolean updateToken() throws AKAException, SESException, ConnMngrException {
		Logger.D("updateToken");

		String imsiEap = AKALib.getImsiEap(mAppContext);

		String akaChallenge = getAkaChallenge(imsiEap);
		String akaChallengeRsp = AKALib.getAkaChallengeResponse(mAppContext, akaChallenge);
		String akaToken = getAkaToken(imsiEap, akaChallengeRsp);

		DatabaseFunc df = new DatabaseFunc(mAppContext);
		df.updateAKA(akaToken, System.currentTimeMillis());

		return akaToken != null;
	}

	private String getAkaChallenge(String imsiEap) throws SESException, ConnMngrException {
		Logger.D("akaChallenge");

		if (imsiEap == null) {
			throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
		}

		Msg3gppAuthenticationRequest authReq = new Msg3gppAuthenticationRequest(
				200,
				DeviceProfile.getDeviceId(mAppContext),
				DeviceProfile.getDeviceName(mAppContext),
				imsiEap,
				null,
				null,
				null);

		SESRequest request = new SESRequest(authReq);

		SESResponse response = mSesClient.post(null, request);
		if (!response.has(200)) {
			throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
		}

		Msg3gppAuthenticationResponse authRsp = (Msg3gppAuthenticationResponse) response.get(200);

		Logger.D("responseCode=%s", SESErrorCode.toString(authRsp.mResponseCode));

		// Both 1000 and 1003 let the exchange continue here, while the token step accepts only
		// 1000. Any other code is mapped through toIFError into ConnMngrException(20).
		if (authRsp.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL &&
				authRsp.mResponseCode != SESErrorCode.E1003_AKA_CHALLENGE) {
			throw new ConnMngrException(20, SESErrorCode.toIFError(authRsp.mResponseCode));
		}

		// The challenge is required even when the code was accepted.
		if (authRsp.mAkaChallenge == null) {
			throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
		}

		Logger.D("akaChallenge=%s", authRsp.mAkaChallenge);

		return authRsp.mAkaChallenge;
	}

	private String getAkaToken(String imsiEap, String akaChallengeRsp) throws SESException, ConnMngrException {
		Logger.D("getAkaToken");

		if (imsiEap == null || akaChallengeRsp == null) {
			throw new SESException(SESException.ERROR_INVALID_CLIENT_REQUEST);
		}

		// Request type 300 carries the challenge answer in the sixth argument, where the check
		// request carried the token in the fifth.
		Msg3gppAuthenticationRequest authReq = new Msg3gppAuthenticationRequest(
				300,
				DeviceProfile.getDeviceId(mAppContext),
				DeviceProfile.getDeviceName(mAppContext),
				imsiEap,
				null,
				akaChallengeRsp,
				null);

		SESRequest request = new SESRequest(authReq);

		SESResponse response = mSesClient.post(null, request);
		if (!response.has(300)) {
			throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
		}

		Msg3gppAuthenticationResponse authRsp = (Msg3gppAuthenticationResponse) response.get(300);

		Logger.D("responseCode=%s", SESErrorCode.toString(authRsp.mResponseCode));

		if (authRsp.mResponseCode != SESErrorCode.E1000_REQUEST_SUCCESSFUL) {
			throw new ConnMngrException(20, SESErrorCode.toIFError(authRsp.mResponseCode));
		}

		// A missing token is thrown rather than returned, so updateToken's null test only sees
		// tokens that arrived.
		if (authRsp.mAkaToken == null) {
			throw new SESException(SESException.ERROR_INVALID_SERVER_RESPONSE);
		}

		Logger.D("akaToken=%s", authRsp.mAkaToken);

		return authRsp.mAkaToken;
	}
}
