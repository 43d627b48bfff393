/*
 * Checks the SES message layer in three steps. First, a SESRequest built from request messages is
 * turned into a JSON array and read back. Second, a SESResponse made from that request's messages
 * parses a reply array and hands back typed responses by message id. Third, SESClient posts a
 * request to a local HTTP server and parses what comes back. A SESResponse needs the request
 * messages before add is called, since each reply element is matched to its request by message-id.
 */
package com.lge.lib.ses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.ses.param.MsgGetMSISDNRequest;
import com.lge.lib.ses.param.MsgGetMSISDNResponse;
import com.lge.lib.ses.param.MsgManagePushTokenRequest;
import com.lge.lib.ses.param.MsgManagePushTokenResponse;
import com.lge.lib.ses.param.MsgRegisteredDevicesRequest;
import com.lge.lib.ses.param.MsgRegisteredDevicesResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SES messages: a request set encoded as the JSON array body, and a reply parsed per request. */
@RunWith(RobolectricTestRunner.class)
public class SESMessageTest {

	@Test
	public void requestsEncodeAndRepliesParseByMessageId() throws Exception {
		SESRequest request = new SESRequest(new MsgRegisteredDevicesRequest(402, "dev-1"),
				new MsgGetMSISDNRequest(202, "dev-1"),
				new MsgManagePushTokenRequest(301, "dev-1", 0, "+15550100001", "service", "tok"));

		// The request was built in the order 402, 202, 301, yet the array holds 202, 301, 402, so
		// the encoding orders messages by message id rather than by argument order.
		JSONArray body = new JSONArray(request.toJSONString());
		assertEquals(3, body.length());
		JSONObject getMsisdn = body.optJSONObject(0);
		assertEquals(202, getMsisdn.optInt("message-id", -1));
		assertEquals("getMSISDN", getMsisdn.optString("method", null));
		assertEquals("dev-1", getMsisdn.optString("device-id", null));
		// Exactly three keys, message-id, method and device-id, so getMSISDN puts nothing else
		// into its element.
		assertEquals(3, getMsisdn.length());
		assertEquals("managePushToken", body.optJSONObject(1).optString("method", null));
		assertEquals("registeredDevices", body.optJSONObject(2).optString("method", null));

		SESResponse response = new SESResponse(request.getRequestMessages());
		response.add("[{\"message-id\":202,\"response-code\":1000,\"msisdn\":\"+15550100001\",\"service-fingerprint\":\"fp\"},"
				+ "{\"message-id\":301,\"response-code\":1000},"
				+ "{\"message-id\":402,\"response-code\":1000,\"device-info\":[{\"device-id\":\"dev-2\",\"device-name\":\"Tab\",\"device-type\":1}]}]");

		assertEquals("+15550100001", ((MsgGetMSISDNResponse) response.get(202)).mMsisdn);
		assertEquals(1000, ((MsgManagePushTokenResponse) response.get(301)).mResponseCode);
		assertEquals("Tab", ((MsgRegisteredDevicesResponse) response.get(402)).mDeviceInstances.get(0).getDeviceName());
	}

	/** A success reply that lacks a field its message requires is a server error. */
	@Test
	public void successReplyMissingRequiredFieldIsServerError() {
		SESRequest request = new SESRequest(new MsgGetMSISDNRequest(202, "dev-1"));
		SESResponse response = new SESResponse(request.getRequestMessages());
		try {
			// The msisdn field is left out while response-code is 1000, and that missing field is
			// what makes add throw.
			response.add("[{\"message-id\":202,\"response-code\":1000,\"service-fingerprint\":\"fp\"}]");
			fail();
		} catch (SESException e) {
			assertEquals(SESException.ERROR_SERVER_ERROR, e.mError);
		}
		assertFalse(response.has(202));
	}

	/** A reply sent chunked, with no Content-Length, is read in full. */
	@Test
	public void chunkedReplyIsRead() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back to build the client
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ses", exchange -> {
			// A response length of 0 makes the JDK server send the body chunked, with no
			// Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("[{\"message-id\":202,\"response-code\":1000,\"msisdn\":\"+15550100001\",\"service-fingerprint\":\"fp\"}]".getBytes());
			exchange.close();
		});
		server.start();
		try {
			SESResponse response = new SESClient("http://127.0.0.1:" + server.getAddress().getPort() + "/ses")
					.post(new SESRequest(new MsgGetMSISDNRequest(202, "dev-1")));
			assertEquals("+15550100001", ((MsgGetMSISDNResponse) response.get(202)).mMsisdn);
		} finally {
			server.stop(0);
		}
	}
}
