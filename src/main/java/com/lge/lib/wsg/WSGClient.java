/*
 * Wraps a set of REST calls to a gateway whose base address comes from device configuration. Each
 * public method checks its mandatory arguments, opens a fresh connection through
 * newHTTPConnection, builds the URL from fixed path segments, attaches credentials and sends one
 * request. The credentials are an SIT Authorization header from the matching local line, an OAuth
 * token in the query string, or AKA and encrypted tokens in a JSON body. Every outcome becomes a
 * Bundle from ResponseBundleBuilder, so callers never see exceptions: "result" is 2 after a
 * network timeout, 1 after any other exception, and otherwise derived from the status code.
 */
package com.lge.lib.wsg;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.jansky.MyLines;
import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.RcsAppConfig;
import com.lge.jansky.deviceconfig.RcsMessageStore;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.http.client.exception.HttpClientException;
import com.lge.lib.http.client.exception.NetworkTimeoutException;
import com.lge.lib.http.client.net.HttpConnection;
import com.lge.lib.http.client.net.HttpConnectionFactory;
import com.lge.lib.http.client.net.HttpResponse;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.unit.HttpHeader;
import com.lge.lib.http.client.unit.HttpMethod;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;
import com.lge.lib.wsg.param.AddHuntGroupBody;
import com.lge.lib.wsg.param.AddHuntGroupsBody;
import com.lge.lib.wsg.param.GetTrnBody;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class WSGClient {
	/**
	 * Created lazily by getInstance and never reset in this class, so the fields below are set
	 * only once, when it is first built.
	 */
	private static WSGClient sInstance = null;
	/**
	 * Read once at construction; if it is null then, the credential helpers below return null
	 * instead of a value.
	 */
	private Context mContext = AppContext.get();
	/**
	 * Source of the gateway base URI used by every call except getArchivedMessage.
	 */
	JanskyConfig mJanskyConfig = new JanskyConfig(mContext);
	/**
	 * Supplies the message-store settings read by getMessageStoreUrl.
	 */
	RcsAppConfig mRcsAppConfig = new RcsAppConfig(mContext);

	/**
	 * Private so that every caller shares the single instance.
	 */
	private WSGClient() {
	}

	/**
	 * synchronized so two threads racing on first use cannot each create an instance.
	 */
	public static synchronized WSGClient getInstance() {
		if (sInstance == null) {
			sInstance = new WSGClient();
		}
		return sInstance;
	}

	/**
	 * Turns an HttpResponse, or a bare result code, into the Bundle handed to callers; the put
	 * methods return this so they can be chained before get().
	 */
	private class ResponseBundleBuilder {
		private Bundle mBundle;
		/**
		 * Lets the put methods tell whether a real response existed; stays null when built from a
		 * bare result code.
		 */
		HttpResponse mResponse;

		// result: 0 for 2xx, 3 for gateway timeout, 4 for any other status, 1 without response
		public ResponseBundleBuilder(HttpResponse response) throws HttpClientException {
			mResponse = response;
			mBundle = new Bundle();
			if (response != null) {
				int statusCode = response.getStatusCode();
				mBundle.putInt("statuscode", statusCode);

				int result;
				if (200 <= statusCode && statusCode < 300) {
					result = 0;
				} else if (statusCode == 504) {
					result = 3;
				} else {
					result = 4;
				}
				mBundle.putInt("result", result);

				// Read eagerly, so the body is logged for every response even when
				// putContentString is never called.
				mContentString = response.getContentString();
				Logger.D("WSG Response: " + mContentString);

			} else {
				Logger.E("Response is null");
				// No statuscode key is written here, so callers must check result before reading
				// statuscode.
				mBundle.putInt("result", 1);
			}
		}

		/**
		 * Used on the failure paths, with 2 after a network timeout and 1 after any other
		 * exception; only the result key is set.
		 */
		public ResponseBundleBuilder(int result) {
			mBundle = new Bundle();
			mBundle.putInt("result", result);
		}

		public Bundle get() {
			return mBundle;
		}

		/**
		 * A missing header or missing response simply leaves the location key out.
		 */
		public ResponseBundleBuilder putLocationHeader() {
			if (mResponse != null && mResponse.containHeader(HttpHeader.LOCATION.toString())) {
				mBundle.putString("location",
						mResponse.getHeader(HttpHeader.LOCATION.toString()));
			}
			return this;
		}

		/**
		 * Filled only by the response constructor, so it is null whenever mResponse is null.
		 */
		String mContentString;

		/**
		 * Adds the body cached by the constructor rather than reading the response again.
		 */
		public ResponseBundleBuilder putContentString() throws HttpClientException {
			if (mResponse != null) {
				mBundle.putString("content", mContentString);
			}
			return this;
		}
	}

	/**
	 * POSTs to the thirdpartycall imrn endpoint and returns the status keys plus Location when
	 * present. With an empty pidfLoXml the body is plain XML; otherwise it is multipart/mixed, and
	 * the one generated boundary must reach both GetTrnBody.format and the Content-Type header.
	 * The caller's timeout replaces the default: 8000 stays 8000, while 0 gives 5000.
	 */
	public Bundle getTrn(String assertedMsisdn, String addressUri, String pidfLoXml, long timeout) {
		try {
			// Empty or null mandatory arguments are thrown here and caught below, ending as result
			// 1 without any network call; the other methods follow the same pattern.
			if (TextUtils.isEmpty(assertedMsisdn) || TextUtils.isEmpty(addressUri)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();
			// Must come after newHTTPConnection, which has already set the 5000 ms default.
			connection.setTimeout(refineTimeout(timeout));

			String multipartBoundary = generateBoundary();
			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/thirdpartycall/v1/imrn");

			String content = GetTrnBody.format(addressUri, pidfLoXml, multipartBoundary);
			connection.addContent(content);

			// getSitHeader returns null when the context is null or when MyLines has no line for
			// the asserted number.
			connection.setHeader("Authorization",
					getSitHeader(assertedMsisdn));
			if (TextUtils.isEmpty(pidfLoXml)) {
				connection.setHeader("Content-Type",
						MimeType.APPLICATION_XML.toString());
			} else {
				connection.setHeader("Content-Type", "multipart/mixed"
						+ ";boundary=" + multipartBoundary);
			}
			HttpResponse response = connection.request(HttpMethod.POST, url.toString());

			// Only getTrn and addHuntGroup copy the Location header into the Bundle.
			return new ResponseBundleBuilder(response).putLocationHeader().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * PUTs one line into the hunt group of another line, each named by a path segment. It sets no
	 * Authorization header; instead it sends the OAuth access token in the query string and the
	 * AKA token inside the JSON body.
	 */
	public Bundle addHuntGroup(String addHuntGroupMsisdn, String addedMsisdn, String oldSimMsisdn, String code) {
		try {
			if (TextUtils.isEmpty(addHuntGroupMsisdn) || TextUtils.isEmpty(addedMsisdn)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/huntgroupManagement/v1/lines");
			url.append("/" + addHuntGroupMsisdn);
			url.append("/huntgroup");
			url.append("/" + addedMsisdn);
			url.append("?access_token=" + getAccessToken());

			JSONObject content = AddHuntGroupBody.format(
					oldSimMsisdn, code, getAkaToken());

			connection.addContent(content);

			HttpResponse response = connection.request(HttpMethod.PUT, url.toString());

			return new ResponseBundleBuilder(response).putLocationHeader().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * Adds several local lines at once to the hunt group of addedMsisdn with one PUT and returns
	 * the response body under content. The body carries an encrypted token built from the target
	 * number, this device's name and id and a UTC timestamp; the same id and timestamp are also
	 * sent unencrypted beside it.
	 */
	public Bundle addHuntGroups(String[] addingMsisdnArray, String addedMsisdn, String oldSimMsisdn, String pin) {
		try {
			if (addingMsisdnArray == null || TextUtils.isEmpty(addedMsisdn)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/huntgroupManagement/v1/lines");
			url.append("/huntgroup");
			url.append("/" + addedMsisdn);

			String name = DeviceProfile.getDeviceName(mContext);
			String id = DeviceProfile.getDeviceId(mContext);
			// Taken once so that the encrypted token and the plain field carry the same instant.
			String timestamp = getTimestamp();
			MyLines myLines = new MyLines(mContext);
			ArrayList<MyLines.MyLine> addingLineArray = new ArrayList<MyLines.MyLine>();
			// An empty array passes the null check above and yields an empty list; the array order
			// is kept.
			for (String addingMsisdn : addingMsisdnArray) {
				addingLineArray.add(myLines.getMyLine(addingMsisdn));
			}
			JSONObject content = AddHuntGroupsBody.format(
					getBlowfishToken(addedMsisdn, name, id, timestamp),
					id, timestamp, pin, oldSimMsisdn,
					getAkaToken(), addingLineArray);

			connection.addContent(content);

			HttpResponse response = connection.request(HttpMethod.PUT, url.toString());

			// The body is returned here; the Location header is not.
			return new ResponseBundleBuilder(response).putContentString().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * Sends DELETE for removedMsisdn under the hunt group of removeHuntGroupMsisdn, authorised by
	 * the owner line's SIT, and returns only the status-derived keys.
	 */
	public Bundle remHuntGroup(String removeHuntGroupMsisdn, String removedMsisdn) {
		try {
			if (TextUtils.isEmpty(removeHuntGroupMsisdn) || TextUtils.isEmpty(removedMsisdn)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/huntgroupManagement/v1/lines");
			url.append("/" + removeHuntGroupMsisdn);
			url.append("/huntgroup");
			url.append("/" + removedMsisdn);

			connection.setHeader("Authorization",
					getSitHeader(removeHuntGroupMsisdn));

			HttpResponse response = connection.request(HttpMethod.DELETE, url.toString());

			return new ResponseBundleBuilder(response).get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * Sends DELETE on the participantList resource of removedMsisdn, authorised by that same
	 * line's SIT; only status keys come back.
	 */
	public Bundle remSimFromAllHuntGroups(String removedMsisdn) {
		try {
			if (TextUtils.isEmpty(removedMsisdn)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/huntgroupManagement/v1/lines");
			url.append("/" + removedMsisdn);
			url.append("/participantList");

			connection.setHeader("Authorization",
					getSitHeader(removedMsisdn));

			HttpResponse response = connection.request(HttpMethod.DELETE, url.toString());

			return new ResponseBundleBuilder(response).get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * GETs the E911 address of a line and returns the body under content. The query uses the
	 * shortened number from trimCountryCode, while the SIT lookup uses the full msisdn, so the
	 * local line must be stored under the full form.
	 */
	public Bundle getE911Address(String msisdn) {
		try {
			if (TextUtils.isEmpty(msisdn)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/rest/address/address");
			url.append("?addressType=E911");
			url.append("&msisdn=" + trimCountryCode(msisdn));

			connection.setHeader("Authorization",
					getSitHeader(msisdn));

			HttpResponse response = connection.request(HttpMethod.GET, url.toString());

			return new ResponseBundleBuilder(response).putContentString().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * Fetches one message-store object as JSON. The segment after the store base is the
	 * percent-encoded form of tel:+ followed by msisdn, so msisdn is expected without a leading
	 * plus; messageId is URL-encoded because it sits in the path.
	 */
	public Bundle getArchivedMessage(String msisdn, String messageId) {
		try {
			if (TextUtils.isEmpty(msisdn) || TextUtils.isEmpty(messageId)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(getMessageStoreUrl());
			url.append("/tel%3a%2b" + msisdn);
			url.append("/objects");
			url.append("/" + StringUtil.encodeURL(messageId));

			connection.setHeader("Authorization",
					getSitHeader(msisdn));
			connection.setHeader("Accept",
					MimeType.APPLICATION_JSON.toString());

			HttpResponse response = connection.request(HttpMethod.GET, url.toString());

			return new ResponseBundleBuilder(response).putContentString().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * GETs the lines under ban/accountNumber as JSON. The SIT comes from the default local line
	 * rather than from an argument; if getDefaultLine returns null, the NullPointerException is
	 * caught below and reported as result 1.
	 */
	public Bundle getBansAndLines(String accountNumber) {
		try {
			if (TextUtils.isEmpty(accountNumber)) {
				throw new Exception("Mandatory parameter is empty");
			}
			HttpConnection connection = newHTTPConnection();

			StringBuffer url = new StringBuffer(mJanskyConfig.getWSGUri());
			url.append("/phone20/lineManagement/v1/lines");
			url.append("/ban");
			url.append("/" + accountNumber);

			connection.setHeader("Authorization",
					getSitHeader(new MyLines(mContext).getDefaultLine().getMsisdn()));
			connection.setHeader("Accept",
					MimeType.APPLICATION_JSON.toString());

			HttpResponse response = connection.request(HttpMethod.GET, url.toString());

			return new ResponseBundleBuilder(response).putContentString().get();

		} catch (NetworkTimeoutException e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(2).get();

		} catch (Exception e) {
			Logger.E(e.getMessage());
			return new ResponseBundleBuilder(1).get();
		}
	}

	/**
	 * Each call gets its own connection from the factory, named WSG, with the 5000 ms default
	 * timeout and keep-alive.
	 */
	private HttpConnection newHTTPConnection() {
		HttpConnection connection = new HttpConnectionFactory().newConnection(
				"WSG");
		connection.setTimeout(refineTimeout(5000L));
		connection.setKeepAlive(true);
		return connection;
	}

	// Falls back to 5000 ms when the timeout is not positive or does not fit an int
	private int refineTimeout(long timeout) {
		// Example: 3000000000 exceeds Integer.MAX_VALUE and becomes 5000, while 8000 stays 8000,
		// so the cast never truncates.
		return (int) ((timeout <= 0 || timeout > Integer.MAX_VALUE) ? 5000L
				: timeout);
	}

	/**
	 * Joins the configured SIT URL, the nms segment, the API version and the store name with
	 * slashes; getArchivedMessage appends its path to this base.
	 */
	private String getMessageStoreUrl() {
		RcsMessageStore config = mRcsAppConfig.getMessageStoreConfig();
		String sitUrl = config.getSitUrl();
		String ver = config.getApiVersion();
		String storeName = config.getStoreName();
		return sitUrl + "/nms/"
				+ ver + "/" + storeName;
	}

	/**
	 * Looks the number up among locally stored lines and returns SIT= followed by that line's
	 * service instance token. Callers pass the result straight to setHeader, including null.
	 */
	private String getSitHeader(String msisdn) {
		if (mContext == null) {
			Logger.E("Context is null");
			return null;
		}
		MyLines.MyLine line = new MyLines(mContext).getMyLine(msisdn);
		if (line == null) {
			Logger.E("line msisdn = " + msisdn + " is null");
			return null;
		} else {
			return "SIT=" + line.getServiceInstanceToken();
		}
	}

	/**
	 * Reads the stored OAuth token from CredentialsNV; null when it is absent or there is no
	 * context.
	 */
	private String getAccessToken() {
		if (mContext == null) {
			Logger.E("Context is null");
			return null;
		}
		CredentialsNV nv = new CredentialsNV(mContext);
		return nv.getString("OAUTH_ACCESS_TOKEN", null);
	}

	/**
	 * Same lookup as getAccessToken, but for the stored AKA token.
	 */
	private String getAkaToken() throws ConnMngrException {
		if (mContext == null) {
			Logger.E("Context is null");
			return null;
		}
		CredentialsNV nv = new CredentialsNV(mContext);
		return nv.getString("AKA_TOKEN_VALUE", null);
	}

	/**
	 * Builds the text msisdn=..., device-name=..., device-id=..., Timestamp=... and encrypts it
	 * with Blowfish, using the provider's default mode and padding for the bare algorithm name.
	 * The result is Base64 without line breaks. A new key is generated on each call, and only the
	 * ciphertext leaves the method. Returns null when the cipher or UTF-8 is unavailable.
	 */
	private String getBlowfishToken(String lineMsisdn, String name, String id, String timestamp) {
		String sourceText = "msisdn"
				+ "=" + lineMsisdn
				+ ", " + "device-name"
				+ "=" + name
				+ ", " + "device-id"
				+ "=" + id
				+ ", " + "Timestamp"
				+ "=" + timestamp;
		Logger.D("Source text: " + sourceText);

		try {
			KeyGenerator kgen = KeyGenerator
					.getInstance("Blowfish");
			SecretKey skey = kgen.generateKey();
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skey);

			String token = Base64.encodeToString(cipher.doFinal(sourceText.getBytes("UTF-8")),
					Base64.NO_WRAP);
			Logger.D("Blowfish encrypted token created");
			return token;
		} catch (GeneralSecurityException e) {
			Logger.E(e);
		} catch (UnsupportedEncodingException e) {
			Logger.E(e);
		}
		return null;
	}

	/**
	 * Current UTC time in the form yyyy-MM-ddTHH:mm:ssZ, to the second; Locale.US keeps the digits
	 * ASCII whatever the device locale.
	 */
	private String getTimestamp() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
				Locale.US);
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	private String generateBoundary() {
		// The prefix b_ followed by the current epoch milliseconds, so two calls in the same
		// millisecond get the same boundary.
		return "b_" + System.currentTimeMillis();
	}

	// Keeps only the last 10 digits of the number
	private String trimCountryCode(String fullMsisdn) {
		// Example: the 11-digit 12345678901 becomes 2345678901, while 10 digits or fewer come back
		// unchanged; the input must be non-null, which getE911Address ensures with its empty
		// check.
		if (fullMsisdn.length() > 10) {
			return fullMsisdn.substring(fullMsisdn.length() - 10);
		} else {
			return fullMsisdn;
		}
	}
}
