/*
 * Runs the library's HTTP client against an in-process loopback HttpServer whose one handler picks
 * a reply by request path and logs each request it receives into seen. Connection tests build a
 * connection from HttpConnectionFactory, send one request and check two things: the parsed
 * response, and the line the server logged for that request. The other tests call the request-body
 * classes, UnclosedInputStream and XMLNode directly on in-memory streams and need no server. setUp
 * starts a new server on a free port for each test, and tearDown stops it.
 */
package com.lge.lib.http.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lge.jansky.util.AppContext;
import com.lge.lib.http.client.io.UnclosedInputStream;
import com.lge.lib.http.client.net.request.InputStreamContent;
import com.lge.lib.http.client.net.request.MultipartItem;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.net.response.MultipartObject;
import com.lge.lib.http.client.net.response.XMLNode;
import com.lge.lib.http.client.unit.HttpMethod;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The library's HTTP client against a loopback server: what goes on the wire and how replies are read. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	/**
	 * Started anew for each test on a port the system picks, and stopped in tearDown.
	 */
	private HttpServer server;
	/**
	 * Scheme, loopback host and the server's actual port; tests append a path to choose the reply.
	 */
	private String base;
	/** One line per request seen by the server: method, Content-Type, body. */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Initialises the app-wide context with the Robolectric application before any connection
		// is built.
		AppContext.init(RuntimeEnvironment.getApplication());
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The handler runs on the server's own thread, not the test thread, so additions to
			// seen are synchronised. Each request is logged before its reply is sent, so its entry
			// exists once the client's call returns.
			synchronized (seen) {
				// A request without Content-Type is logged as "null", and an empty body leaves a
				// trailing space; a plain GET therefore logs as "GET null ".
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
			}
			byte[] reply;
			int status = 200;
			// The body is compressed JSON marked only by Content-Encoding, so the parsed result
			// comes out right only if the client unpacks it first.
			if (exchange.getRequestURI().getPath().equals("/gzip")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Closing the gzip stream writes its trailer, which is why the bytes are taken
				// only after the try block.
				try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
					gz.write("{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
				}
				reply = bytes.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			} else if (exchange.getRequestURI().getPath().equals("/latin")) {
				// é is a single byte in ISO-8859-1 and is not valid UTF-8 on its own, so "café"
				// comes back only if the client uses the declared charset.
				reply = "café".getBytes(StandardCharsets.ISO_8859_1);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			} else if (exchange.getRequestURI().getPath().equals("/parts")) {
				// a plain part, a nested section of two parts, a plain part; quoted boundaries with more parameters
				reply = ("--outer1\r\nContent-Type: text/plain\r\n\r\nA\r\n--outer1\r\n"
						+ "Content-Type: multipart/mixed; boundary=\"inner1\"; type=\"text/plain\"\r\n\r\n"
						+ "--inner1\r\nContent-Type: text/plain\r\n\r\nB\r\n--inner1\r\nContent-Type: text/plain\r\n\r\nC\r\n"
						+ "--inner1--\r\n--outer1\r\nContent-Type: text/plain\r\n\r\nD\r\n--outer1--\r\n").getBytes(StandardCharsets.UTF_8);
				// The boundary is quoted and followed by another parameter, so the client has to
				// strip the quotes and stop at the ";".
				exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=\"outer1\"; type=\"text/plain\"");
			} else {
				// Every other path answers 200 except /missing, which answers 404 but still sends
				// a normal body.
				status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
				reply = ("reply to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
			}
			// A positive length makes HttpServer send a fixed-length reply rather than a chunked
			// one.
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
		// Delay 0 stops the server at once without waiting for open exchanges.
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
		// The logged line checked below shows the verb stayed DELETE and the JSON body was still
		// sent.
		assertEquals("reply to DELETE", delete.request(HttpMethod.DELETE, base + "/objects").getContentString());

		HttpResponse get = factory.newConnection().request(HttpMethod.GET, base + "/missing");
		// A 404 still gives a response whose body can be read, while isSuccessful reports false.
		assertEquals(404, get.getStatusCode());
		assertFalse(get.isSuccessful());
		assertEquals("reply to GET", get.getContentString());

		assertEquals("DELETE application/json {\"bulkDelete\":{}}", seen.get(0));
		assertEquals("GET null ", seen.get(1));
	}

	/** A charset after "; " decodes the body; each part of a nested multipart reply is read as its own part. */
	@Test
	public void readsCharsetAndNestedParts() throws Exception {
		HttpConnectionFactory factory = new HttpConnectionFactory();
		assertEquals("café", factory.newConnection().request(HttpMethod.GET, base + "/latin").getContentString());

		MultipartObject parts = factory.newConnection().request(HttpMethod.GET, base + "/parts").getContentMultipart();
		List<String> bodies = new ArrayList<>();
		// skipPreamble tells whether a first part exists and readBoundary whether another follows,
		// so the loop visits each part once.
		for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
			String headers = parts.readHeadersString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			parts.readBodyData(body);
			// Four expected entries mean the nested section's own header block adds no entry of
			// its own. A part whose headers do not start with Content-Type would add its headers
			// instead of its body, so such a mismatch shows up in the list.
			bodies.add(headers.startsWith("Content-Type") ? body.toString() : headers);
		}
		assertEquals(Arrays.asList("A", "B", "C", "D"), bodies);
	}

	/** Text and attributes with markup characters survive parse and toString; siblings after a text child stay. */
	@Test
	public void xmlKeepsSiblingsAndEscapes() throws Exception {
		// The entity escapes, the quoted attribute and the CRLF before </r> must all come back
		// unchanged from toString.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><a>1 &amp; 2</a><b q=\"&lt;&quot;\"></b>\r\n</r>";
		XMLNode root = XMLNode.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, root.getNodes().size());
		assertEquals(xml, root.toString());
	}

	/** A range is sent from its start when skip passes fewer bytes; a gzip part keeps its header lines plain. */
	@Test
	public void requestBodiesSendWhatTheyDeclare() throws Exception {
		// skip is capped at one byte per call, so the content has to keep skipping until it
		// reaches the range start.
		InputStream source = new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)) {
			@Override
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new InputStreamContent(source, 2, 5).writeTo(out, null);
		// "234" is bytes 2 to 4 of the source, so the range runs from index 2 up to but not
		// including 5.
		assertEquals("234", out.toString());

		MultipartItem item = new MultipartItem().setHeader(Collections.singletonMap("A", "b")).setBody("hello");
		item.setContentEncoding("gzip");
		// With gzip the compressed size is not known in advance, so the length is reported as -1.
		assertEquals(-1, item.getContentLength());
		out.reset();
		item.writeTo(out, null);
		byte[] bytes = out.toByteArray();
		// "A: b\r\n\r\n" is exactly 8 bytes and stays uncompressed; the gzip stream starts at byte
		// 8.
		assertEquals("A: b\r\n\r\n", new String(bytes, 0, 8, StandardCharsets.UTF_8));
		assertEquals("hello", new String(new GZIPInputStream(new ByteArrayInputStream(bytes, 8, bytes.length - 8)).readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A failed read or write is an error, not an end of stream or a finished upload. */
	@Test
	public void streamFailuresAreNotSuccess() throws Exception {
		InputStream lost = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("lost");
			}
		};
		// A read that throws must come out as an IOException, not be turned into -1, the
		// end-of-stream value.
		assertThrows(IOException.class, () -> new UnclosedInputStream(lost).read(new byte[8]));

		InputStreamContent upload = new InputStreamContent(new ByteArrayInputStream(new byte[100]), 100);
		upload.setContentEncoding("gzip");
		// Compressing onto an output that fails on every write must throw rather than count as a
		// finished upload.
		assertThrows(IOException.class, () -> upload.writeTo(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("dropped");
			}
		}, null));

		// Here the failure comes from the source while it is being compressed.
		InputStreamContent truncated = new InputStreamContent(lost, 100);
		truncated.setContentEncoding("gzip");
		assertThrows(IOException.class, () -> truncated.writeTo(new ByteArrayOutputStream(), null));
	}
}
