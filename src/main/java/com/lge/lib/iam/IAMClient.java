/*
 * Client for three IAM calls: getToken and revokeToken send POST and getUserProfile sends GET.
 * Each call builds a fresh HttpConnection from the request's headers and data through
 * newHTTPConnection, sends it to mHostUrl, and on a successful status loads the JSON body into a
 * new response object. Any exception on the way is logged and rethrown through
 * IAMException.toIAMException, and the connection is always disconnected in finally. The same
 * mHostUrl is used for every call, so it must point at the right endpoint before each one.
 */
package com.lge.lib.iam;

import com.lge.lib.http.client.net.HttpConnection;
import com.lge.lib.http.client.net.HttpConnectionFactory;
import com.lge.lib.http.client.net.HttpResponse;
import com.lge.lib.http.client.unit.HttpMethod;
import com.lge.lib.iam.param.AbstractRequest;
import com.lge.lib.iam.param.GetTokenRequest;
import com.lge.lib.iam.param.GetTokenResponse;
import com.lge.lib.iam.param.RevokeTokenRequest;
import com.lge.lib.iam.param.RevokeTokenResponse;
import com.lge.lib.iam.param.UserProfileRequest;
import com.lge.lib.iam.param.UserProfileResponse;
import com.lge.lib.util.log.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * @class IAMClient IAM(IdentityCenter) API Client
 *
 */
@SuppressWarnings("unchecked")
public class IAMClient {

	/**
	 * Both constructors set this to 30000, and newHTTPConnection passes it unchanged to
	 * HttpConnection.setTimeout.
	 */
	private int mTimeOut = 0;
	private String mHostUrl = null;
	private HttpConnection mConnection = null;

	/**
	 * Constructor
	 */
	public IAMClient() {

		this.mTimeOut = 30000;
	}

	/**
	 * Constructor
	 * @param hostUrl - host url
	 */
	public IAMClient(String hostUrl) {

		this.mTimeOut = 30000;
		this.mHostUrl = hostUrl;
	}

	/**
	 * set timeout
	 * @param timeOut
	 */
	public void setTimeout(int timeOut) {
		this.mTimeOut = timeOut;
	}

	/**
	 * set host url
	 * @param hostUrl
	 */
	public void setHostUrl(String hostUrl) {
		this.mHostUrl = hostUrl;
	}

	/**
	 * @brief IAM: get token information
	 * Make Requesting & Response
	 *
	 * @param request - valid parameters for request
	 * @return GetTokenResponse - request result data
	 * @throws IAMException
	 */
	public GetTokenResponse getToken(GetTokenRequest request) throws IAMException {

		Logger.V("get token");

		HttpConnection connection = null;
		GetTokenResponse response = null;

		try {
				// A null request makes newHTTPConnection throw before any connection exists, so
				// the finally block has nothing to disconnect.
				connection = this.newHTTPConnection(request);
				HttpResponse httpResponse = connection.request(HttpMethod.POST, this.mHostUrl);

				// Only a successful status leads to parsing; the body is read as JSON and handed
				// to the response's load method.
				if (httpResponse.isSuccessful()) {
					response = new GetTokenResponse();
					response.load(httpResponse.getContentJSON());
				}
				else {
					throw new IAMException(IAMException.ERROR_INVALID_SERVER_RESPONSE);
				}
		}
		catch (Exception e) {
			Logger.E(e);
			// An IAMException from the try block is rethrown with its own code; any other
			// exception as an IAMException whose code toIAMException picks from its type.
			throw IAMException.toIAMException(e);
		}
		finally {
			if (connection != null) {
				// Runs on success and on failure, so each call closes its own connection before
				// returning or throwing.
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * @brief IAM: get user profile information
	 * Make Requesting & Response
	 *
	 * @param request - valid parameters for request
	 * @return UserProfileResponse - request result data
	 * @throws IAMException
	 */
	public UserProfileResponse getUserProfile(UserProfileRequest request) throws IAMException {

		Logger.V("getUserProfile");

		HttpConnection connection = null;
		UserProfileResponse response = null;

		try {
			connection = this.newHTTPConnection(request);
			// Unlike the other two calls this one is sent as GET, with the same header and data
			// setup.
			HttpResponse httpResponse = connection.request(HttpMethod.GET, this.mHostUrl);

			if (httpResponse.isSuccessful()) {
				response = new UserProfileResponse();
				response.load(httpResponse.getContentJSON());
			}
			else {
				throw new IAMException(IAMException.ERROR_INVALID_SERVER_RESPONSE);
			}
		}
		catch (Exception e) {
			Logger.E(e);
			throw IAMException.toIAMException(e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * @brief IAM: revoke token information
	 * Make Requesting & Response
	 *
	 * @param request - valid parameters for request
	 * @return RevokeTokenResponse - request result data
	 * @throws IAMException
	 */
	public RevokeTokenResponse revokeToken(RevokeTokenRequest request) throws IAMException {

		Logger.V("revokeToken");

		HttpConnection connection = null;
		RevokeTokenResponse response = null;

		try {
			connection = this.newHTTPConnection(request);
			HttpResponse httpResponse = connection.request(HttpMethod.POST, this.mHostUrl);

			if (httpResponse.isSuccessful()) {
				response = new RevokeTokenResponse();
				response.load(httpResponse.getContentJSON());
			}
			else {
				throw new IAMException(IAMException.ERROR_INVALID_SERVER_RESPONSE);
			}
		}
		catch (Exception e) {
			Logger.E(e);
			throw IAMException.toIAMException(e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Cancel current HttpConnection
	 */
	public void cancel() {
		if (this.mConnection != null) {
			this.mConnection.disconnect();
			this.mConnection = null;
		}
	}

	/**
	 * Create HttpConnection
	 * @return
	 *
	 * @throws Exception
	 */
	private HttpConnection newHTTPConnection(AbstractRequest request) throws Exception {

		if (request == null) {
			throw new IAMException(IAMException.ERROR_INVALID_CLIENT_REQUEST);
		}

		// Each call gets a new connection from the factory; none is shared between calls.
		HttpConnection connection = new HttpConnectionFactory().newConnection("iam");
		this.mConnection = connection;

		/*
		 * Timeout / KeepAlive
		 */
		connection.setTimeout(this.mTimeOut);
		connection.setKeepAlive(true);

		/*
		 * Header/Data
		 */
		Map<String, Object> headers = request.getHeader();
		Map<String, Object> datas = request.getData();
		Map.Entry<String, Object> hdr = null;
		if (headers != null) {
			Iterator<Entry<String, Object>> headerIterator = headers.entrySet().iterator();

			while (headerIterator.hasNext()) {
				hdr = headerIterator.next();
				// Header values are cast to String, so a request header holding another type fails
				// with ClassCastException, which the caller then converts to an IAMException.
				connection.setHeader(hdr.getKey(), (String) hdr.getValue());
			}
		}
		// Body data is attached only when the map has at least one entry; an empty or null map
		// sends no content.
		if(datas != null && datas.size() > 0) {
			connection.addContent(datas);
		}

		return connection;
	}
}
