/*
 * Runs a singleton client for four JSON-over-HTTP calls: initiate, authorize, query and cancel.
 * Each call opens a connection through createHttpConnection, sends the request and turns the reply
 * into a Bundle. Its "result" code is 0 on success, 2 when statusCode is not "success" (with
 * "error_code"), 3 on NetworkTimeoutException and 1 on any other exception. initiate and authorize
 * encrypt a token with a Blowfish key derived from the device id and a timestamp. authorize stores
 * the returned transactionId in PendingMsisdnDB, and cancel reads that record before removing the
 * msisdn from both databases. authorize, query and cancel also need an OAuth token in
 * CredentialsNV.
 */
package com.lge.lib.cns;

import android.content.Context;
import android.os.Bundle;

import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.PendingMsisdnDB;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.http.client.exception.NetworkTimeoutException;
import com.lge.lib.http.client.net.HttpConnection;
import com.lge.lib.http.client.net.HttpConnectionFactory;
import com.lge.lib.http.client.net.HttpResponse;
import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.unit.HttpMethod;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CNSClient {

	private static final String KEY_STATUS_CODE = "statusCode";
	private static final String KEY_ERROR_CODE = "errorCode";
	private static final String STATUS_CODE_SUCCESS = "success";
	@SuppressWarnings("unused")
	private static final String STATUS_CODE_ERROR = "error";

	private Context mContext;
	private CredentialsNV mCredentialsNV;
	private JanskyConfig mJanskyConfig;
	private PendingMsisdnDB mPendingMsisdnDB;
	private RegisteredMsisdnDB2 mRegisteredMsisdnDB;

	private static CNSClient sInstance;

	/**
	 * Server error code that cancel treats as success.
	 */
	private static class ErrorCode {
		public static final String NOT_CANCELLABLE = "5002";
	}

	/**
	 * Lazy and synchronized. The constructor reads AppContext.get() once, so the context in effect
	 * at the first call serves the instance for its whole lifetime.
	 */
	public static synchronized CNSClient getInstance() {
		if (sInstance == null) sInstance = new CNSClient();
		return sInstance;
	}

	private CNSClient() {
		mContext = AppContext.get();
		mJanskyConfig = new JanskyConfig(mContext);
		mCredentialsNV = new CredentialsNV(mContext);
		mPendingMsisdnDB = new PendingMsisdnDB(mContext);
		mRegisteredMsisdnDB = new RegisteredMsisdnDB2(mContext);
	}
	
	/**
	 * On success the Bundle also carries tmo_id, email_id, atn1 and atn2, each decrypted with the
	 * request's key.
	 */
	public Bundle initiate() {
		Bundle result = new Bundle();
		try {
			HttpConnection conn = createHttpConnection();
			conn.setHeader("Content-Type", MimeType.APPLICATION_JSON.toString());

			String url = mJanskyConfig.getCNSMWUrlForInitiate();
			String deviceName = DeviceProfile.getDeviceName(mContext);
			String deviceId = DeviceProfile.getRawDeviceId(mContext);
			String timestamp = getTimestamp();

			String token = StringUtil.format("client_id1=%s, scope1=%s, uri1=%s, " +
							"client_id2=%s, scope2=%s, uri2=%s, " +
							"msisdn=%s, device-name=%s, device-id=%s, Timestamp=%s",
					mJanskyConfig.getIAMOAuthClientIdNSDS(),
					mJanskyConfig.getIAMOAuthClientIdNSDSScope(),
					mJanskyConfig.getEntitlementServerRedirectUri(),
					mJanskyConfig.getIAMOAuthClientIdService(),
					mJanskyConfig.getIAMOAuthClientIdServiceScope(),
					mJanskyConfig.getEntitlementServerRedirectUri(),
					mCredentialsNV.getString("MSISDN", null),
					deviceName,
					deviceId,
					timestamp);
			// The key depends on this exact timestamp, which is also sent as timeStamp, so both
			// must come from the single getTimestamp call above.
			String bfKey = getBlowfishKey(deviceId, timestamp);

			JSONObject content = new JSONObject();
			content.put("token", StringUtil.encodeBlowfish(token, bfKey));
			// The device id leaves the device only as an MD5 hash; the raw id travels solely
			// inside the encrypted token.
			content.put("deviceId", StringUtil.hashMD5(deviceId));
			content.put("timeStamp", timestamp);

			conn.addContent(content);

			HttpResponse response = conn.request(HttpMethod.POST, url);
			String rspStr = response.getContentString();
			Logger.D(rspStr);

			JSONObject jsonRsp = new JSONObject(rspStr);

			if (isSuccessful(jsonRsp)) {
				result.putInt("result", 0);
				// A missing field is passed to decodeBlowfish as an empty string, not skipped.
				result.putString("tmo_id", StringUtil.decodeBlowfish(jsonRsp.optString("tmoId", ""), bfKey));
				result.putString("email_id", StringUtil.decodeBlowfish(jsonRsp.optString("emailId", ""), bfKey));
				result.putString("atn1", StringUtil.decodeBlowfish(jsonRsp.optString("atn1", ""), bfKey));
				result.putString("atn2", StringUtil.decodeBlowfish(jsonRsp.optString("atn2", ""), bfKey));
			} else {
				result.putInt("result", 2);
				result.putString("error_code", jsonRsp.optString(KEY_ERROR_CODE, ""));
			}
		} catch (NetworkTimeoutException e) {
			Logger.E(e);
			result.putInt("result", 3);
		} catch (Exception e) {
			Logger.E(e);
			result.putInt("result", 1);
		}
		return result;
	}

	public Bundle authorize(String msisdn) {
		Bundle result = new Bundle();
		try {
			// An empty msisdn ends in the generic catch with result 1, and no request is sent.
			if (StringUtil.empty(msisdn))
				throw new Exception("Mandatory parameter is empty");
			
			HttpConnection conn = createHttpConnection();
			conn.setHeader("Content-Type", MimeType.APPLICATION_JSON.toString());
			// getAccessTokenHeader throws before any request when the token is absent, which
			// yields result 1.
			conn.setHeader("Authorization", getAccessTokenHeader());

			String url = mJanskyConfig.getCNSMWUrlForAuthorize();
			String deviceName = DeviceProfile.getDeviceName(mContext);
			String deviceId = DeviceProfile.getRawDeviceId(mContext);
			String timestamp = getTimestamp();

			String token = StringUtil.format("msisdn=%s, device-name=%s, device-id=%s, Timestamp=%s", 
					msisdn, deviceName, deviceId, timestamp);
			String bfKey = getBlowfishKey(deviceId, timestamp);

			JSONObject content = new JSONObject();
			content.put("token", StringUtil.encodeBlowfish(token, bfKey));
			content.put("deviceId", StringUtil.hashMD5(deviceId));
			content.put("timeStamp", timestamp);

			conn.addContent(content);

			HttpResponse response = conn.request(HttpMethod.POST, url);
			String rspStr = response.getContentString();
			Logger.D(rspStr);

			JSONObject jsonRsp = new JSONObject(rspStr);

			if (isSuccessful(jsonRsp)) {
				result.putInt("result", 0);

				// The transactionId is saved so that a later cancel for this msisdn can send it
				// back; a missing one is stored as "".
				PendingMsisdnDB.PendingMsisdn pending = new PendingMsisdnDB.PendingMsisdn(msisdn,
						jsonRsp.optString("transactionId", ""));
				mPendingMsisdnDB.addPendingMsisdn(pending);
			} else {
				result.putInt("result", 2);
				result.putString("error_code", jsonRsp.optString(KEY_ERROR_CODE, ""));
			}
		} catch (NetworkTimeoutException e) {
			Logger.E(e);
			result.putInt("result", 3);
		} catch (Exception e) {
			Logger.E(e);
			result.putInt("result", 1);
		}
		return result;
	}

	public Bundle query(String status) {
		Bundle result = new Bundle();
		try {
			HttpConnection conn = createHttpConnection();
			conn.setHeader("Content-Type", MimeType.APPLICATION_JSON.toString());
			conn.setHeader("Authorization", getAccessTokenHeader());

			// A status value is appended as-is without URL encoding; a null or empty status
			// queries with no parameter.
			String url = mJanskyConfig.getCNSMWUrlForQuery()
					+ (StringUtil.empty(status) ? "" : "?status=" + status);

			HttpResponse response = conn.request(HttpMethod.GET, url);
			String rspStr = response.getContentString();
			Logger.D(rspStr);

			JSONObject jsonRsp = new JSONObject(rspStr);

			if (isSuccessful(jsonRsp)) {
				JSONArray jsonMsisdns = jsonRsp.optJSONArray("msisdns");
				HashMap<String, String> transactionIds = new HashMap<String, String>();
				HashMap<String, String> statuses = new HashMap<String, String>();

				for (int i = 0; i < jsonMsisdns.length(); i++) {
					JSONObject jsonMsisdn = jsonMsisdns.optJSONObject(i);
					String msisdn = jsonMsisdn.optString("msisdn", "");
					String transactionId = jsonMsisdn.optString("transactionId", "");
					String msisdnStatus = jsonMsisdn.optString("status", "");
					// Both maps are keyed by msisdn, so if the array lists the same msisdn twice,
					// the later entry's transactionId and status overwrite the earlier ones.
					transactionIds.put(msisdn, transactionId);
					statuses.put(msisdn, msisdnStatus);
				}

				result.putInt("result", 0);
				// The maps go in as Serializable, so callers read them back with getSerializable
				// and a cast to HashMap.
				result.putSerializable("transaction_id", transactionIds);
				result.putSerializable("status", statuses);
			} else {
				result.putInt("result", 2);
				result.putString("error_code", jsonRsp.optString(KEY_ERROR_CODE, ""));
			}
		} catch (NetworkTimeoutException e) {
			Logger.E(e);
			result.putInt("result", 3);
		} catch (Exception e) {
			Logger.E(e);
			result.putInt("result", 1);
		}
		return result;
	}

	public Bundle cancel(String msisdn) {
		Bundle result = new Bundle();
		try {
			HttpConnection conn = createHttpConnection();
			conn.setHeader("Content-Type", MimeType.APPLICATION_JSON.toString());
			conn.setHeader("Authorization", getAccessTokenHeader());

			String url = mJanskyConfig.getCNSMWUrlForCancel();
			// Needs the pending record that authorize saved for this msisdn; any exception here
			// ends in result 1 before a request is made.
			String transactionId = mPendingMsisdnDB.getPendingMsisdn(msisdn).mTransactionId;

			JSONObject content = new JSONObject();
			content.put("msisdn", msisdn);
			content.put("transactionId", transactionId);

			conn.addContent(content);

			HttpResponse response = conn.request(HttpMethod.POST, url);
			String rspStr = response.getContentString();
			Logger.D(rspStr);

			JSONObject jsonRsp = new JSONObject(rspStr);

			// Error 5002 counts as success too. For example, a reply of statusCode "error" with
			// errorCode "5002" still yields result 0 and removes the msisdn from both local
			// databases.
			if (isSuccessful(jsonRsp) || ErrorCode.NOT_CANCELLABLE.equals(jsonRsp.optString(KEY_ERROR_CODE, ""))) {
				result.putInt("result", 0);
				mPendingMsisdnDB.removePendingMsisdn(msisdn);
				mRegisteredMsisdnDB.removeMsisdn(msisdn);
			} else {
				result.putInt("result", 2);
				result.putString("error_code", jsonRsp.optString(KEY_ERROR_CODE, ""));
			}
		} catch (NetworkTimeoutException e) {
			Logger.E(e);
			result.putInt("result", 3);
		} catch (Exception e) {
			Logger.E(e);
			result.putInt("result", 1);
		}
		return result;
	}
	
	/**
	 * Each call builds a fresh connection with a 15000 ms timeout, a JSON Accept header and
	 * keep-alive.
	 */
	private HttpConnection createHttpConnection() {

		HttpConnectionFactory factory = new HttpConnectionFactory();
		HttpConnection conn = factory.newConnection("AuthApi");
		conn.setTimeout(15000);
		conn.setHeader("Accept", MimeType.APPLICATION_JSON.toString());
		conn.setKeepAlive(true);

		return conn;
	}

	/**
	 * The key is the MD5 of the configured text joined with the MD5 hex strings of the device id
	 * and the timestamp, so the same pair always gives the same key.
	 */
	private String getBlowfishKey(String deviceId, String timestamp) {
		String encText = mJanskyConfig.getBFEncText();
		String hashedDeviceId = StringUtil.hashMD5(deviceId);
		String hashedTimestamp = StringUtil.hashMD5(timestamp);

		return StringUtil.hashMD5(encText + hashedDeviceId + hashedTimestamp);
	}

	/**
	 * Formats the current instant in UTC as yyyy-MM-dd'T'HH:mm:ss'Z' with US digits. A new
	 * SimpleDateFormat per call avoids sharing that non-thread-safe class among the singleton's
	 * callers.
	 */
	private String getTimestamp() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	/**
	 * Builds "type token", e.g. "Bearer abc", and throws if either stored part is empty.
	 */
	private String getAccessTokenHeader() throws Exception {
		String tokenType = mCredentialsNV.getString("OAUTH_TOKEN_TYPE", "");
		String accessToken = mCredentialsNV.getString("OAUTH_ACCESS_TOKEN", "");
		
		if (StringUtil.empty(tokenType) || StringUtil.empty(accessToken))
			throw new Exception("Cannot get access token");

		return tokenType + " " + accessToken;
	}

	/**
	 * The comparison ignores case, so "SUCCESS" also passes; a missing statusCode becomes "" and
	 * counts as failure.
	 */
	private boolean isSuccessful(JSONObject jsonRsp) {
		return jsonRsp.optString(KEY_STATUS_CODE, "").compareToIgnoreCase(STATUS_CODE_SUCCESS) == 0;
	}

}
