package com.lge.lib.nms;

import static org.junit.Assert.assertEquals;

import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NMSClientTest {

	/** A failed object fetch is tried once more as the same GET, and its object then reaches the listener. */
	@Test
	public void failedObjectFetchIsRetriedAsGet() throws Exception {
		List<String> methods = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			methods.add(exchange.getRequestMethod());
			boolean ok = methods.size() > 1 && "GET".equals(exchange.getRequestMethod());
			byte[] body = (ok ? "{\"object\":{\"resourceURL\":\"x/objects/obj1\"}}" : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 500, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String[] result = new String[1];
		try {
			new NMSClient(RuntimeEnvironment.getApplication()).objectRquest(1, 2,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/objects/obj1", new Listener() {
						@Override
						public void onObjectRquestCompleted(long requestId, MsgObject msgObj) {
							result[0] = "object";
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							result[0] = "error " + errorCode;
						}
					});
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("GET", "GET"), methods);
		assertEquals("object", result[0]);
	}

	private abstract static class Listener implements NMSClientListener.OnSearchCompletedListener {
		@Override
		public void onUploadCompleted(boolean success, int errorCode, String description, int statusCode) {
		}

		@Override
		public void onSearchCompleted(int errorCode, String currentToken, ArrayList<MsgObject> msgList, boolean hasNext) {
		}

		@Override
		public void onPayLoadRequestCompleted(ArrayList<FileInfo> fileList, boolean result) {
		}

		@Override
		public void onDeleteCompleted(boolean success, int errorCode, ArrayList<String> deleteMsgList) {
		}
	}
}
