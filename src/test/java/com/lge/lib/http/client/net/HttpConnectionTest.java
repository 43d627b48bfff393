package com.lge.lib.http.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lge.jansky.util.AppContext;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.unit.HttpMethod;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** The library's HTTP client against a loopback server: what goes on the wire and how replies are read. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private HttpServer server;
	private String base;
	/** One line per request seen by the server: method, Content-Type, body. */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (seen) {
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
			}
			byte[] reply;
			int status = 200;
			if (exchange.getRequestURI().getPath().equals("/gzip")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
					gz.write("{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
				}
				reply = bytes.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			} else {
				status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
				reply = ("reply to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A JSON body is POSTed with its type; a gzip reply is unpacked and parsed. */
	@Test
	public void postsJsonAndReadsGzipReply() throws Exception {
		HttpConnection conn = new HttpConnectionFactory().newConnection();
		JSONObject body = new JSONObject();
		body.put("deviceId", "dev-1");
		conn.addContent(body);
		HttpResponse response = conn.request(HttpMethod.POST, base + "/gzip");

		assertTrue(response.isSuccessful());
		assertEquals("ok", response.getContentJSON().optString("result", null));
		assertEquals("POST application/json {\"deviceId\":\"dev-1\"}", seen.get(0));
	}

	/** A bulk delete sends DELETE with a body; GET stays GET; an error reply's body is still read. */
	@Test
	public void methodsKeepTheirVerbAndBody() throws Exception {
		HttpConnectionFactory factory = new HttpConnectionFactory();
		HttpConnection delete = factory.newConnection();
		delete.addContent(new JSONObject("{\"bulkDelete\":{}}"));
		assertEquals("reply to DELETE", delete.request(HttpMethod.DELETE, base + "/objects").getContentString());

		HttpResponse get = factory.newConnection().request(HttpMethod.GET, base + "/missing");
		assertEquals(404, get.getStatusCode());
		assertFalse(get.isSuccessful());
		assertEquals("reply to GET", get.getContentString());

		assertEquals("DELETE application/json {\"bulkDelete\":{}}", seen.get(0));
		assertEquals("GET null ", seen.get(1));
	}
}
