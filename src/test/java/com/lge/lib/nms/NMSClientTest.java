/*
 * Drives NMSClient against loopback servers and checks what its listeners receive and which files
 * it writes under TEMP. Each test asserts on listener results right after the client call, so the
 * tests depend on the callbacks having run before that call returns. serve keeps its server in
 * mServer so that cleanUp stops it. cleanUp also deletes the downloaded files, which all carry
 * this instance's prefix mName. Listener gives each callback an empty body, so a test overrides
 * only the callback it checks.
 */
package com.lge.lib.nms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NMSClientTest {
	/**
	 * The folder that payload downloads are read back from.
	 */
	private static final String TEMP = "/storage/emulated/0/LG_apps/Chat/.temp/";
	/**
	 * nanoTime gives each run a different file prefix, so files left over from an earlier run are
	 * not read as this run's output.
	 */
	private final String mName = "nmsclienttest" + System.nanoTime();
	private HttpServer mServer;

	@After
	public void cleanUp() {
		// Only serve sets mServer; the tests that start their own server stop it themselves.
		if (mServer != null) {
			mServer.stop(0);
		}
		for (String name : new String[] {"a.txt", "b.txt", "c.txt", "img.png"}) {
			new File(TEMP + mName + name).delete();
		}
		new File(TEMP + "null").delete();
	}

	/** A failed object fetch is tried once more as the same GET, and its object then reaches the listener. */
	@Test
	public void failedObjectFetchIsRetriedAsGet() throws Exception {
		List<String> methods = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			methods.add(exchange.getRequestMethod());
			// The first request always gets 500, and only a later GET succeeds, so a result of
			// "object" shows a retry took place.
			boolean ok = methods.size() > 1 && "GET".equals(exchange.getRequestMethod());
			byte[] body = (ok ? "{\"object\":{\"resourceURL\":\"x/objects/obj1\"}}" : "").getBytes(StandardCharsets.UTF_8);
			// HttpServer treats -1 as no body and 0 as a chunked body, so the empty failure reply
			// uses -1.
			exchange.sendResponseHeaders(ok ? 200 : 500, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// A one-element array lets the anonymous listener store a value that the test reads
		// afterwards.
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
		// Exactly two requests, both GET: the retry kept the verb and happened once.
		assertEquals(List.of("GET", "GET"), methods);
		assertEquals("object", result[0]);
	}

	/** Starts a server that answers every request with this reply and returns its URL. */
	private String serve(int status, String contentType, String transferEncoding, byte[] body) throws Exception {
		// Each call replaces mServer, so a test that serves twice must stop the earlier server
		// first.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			if (transferEncoding != null) {
				exchange.getResponseHeaders().set("Content-Transfer-Encoding", transferEncoding);
			}
			// An empty body gives length 0, which HttpServer sends as a chunked reply with no
			// data.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		// The handler ignores the path, so every path gets the same reply.
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/payload";
	}

	/** The files or texts a payload download of this URL reports. */
	private List<FileInfo> payload(String url) throws Exception {
		List<FileInfo> files = new ArrayList<>();
		// mName + "img" is the name given to the download; an image/png reply then lands as that
		// name plus ".png".
		new NMSClient(RuntimeEnvironment.getApplication()).payloadRequest(1, mName + "img", url, new Listener() {
			@Override
			public void onPayLoadRequestCompleted(ArrayList<FileInfo> fileList, boolean result) {
				files.addAll(fileList);
			}
		});
		return files;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TEMP + mName + name).toPath()), StandardCharsets.UTF_8);
	}

	/** Each multipart part is written from its own body, base64 or not, under its own name or none. */
	@Test
	public void multipartPartsAreWrittenEachFromItsOwnBody() throws Exception {
		String body = "";
		// Each row holds a Content-Disposition parameter, a transfer encoding and a body. The last
		// row uses name= instead of filename=.
		String[][] parts = {{"filename=" + mName + "a.txt", "base64", "b25l"},
				{"filename=" + mName + "b.txt", "base64", "dHdv"}, {"filename=" + mName + "c.txt", "8bit", "three"},
				{"name=x", "base64", "Zm91cg=="}};
		for (String[] part : parts) {
			body += "--b1\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; " + part[0]
					+ "\r\nContent-Transfer-Encoding: " + part[1] + "\r\n\r\n" + part[2] + "\r\n";
		}
		List<FileInfo> files = payload(serve(200, "multipart/related; boundary=b1", null,
				(body + "--b1--\r\n").getBytes(StandardCharsets.UTF_8)));
		List<String> names = new ArrayList<>();
		files.forEach(file -> names.add(file.getFileName()));
		// The unnamed part is still reported, with a null file name, so four entries come back in
		// part order.
		assertEquals(Arrays.asList(mName + "a.txt", mName + "b.txt", mName + "c.txt", null), names);
		// The file contents show each base64 part decoded from its own body and the 8bit part kept
		// as sent.
		assertEquals("one two three", read("a.txt") + " " + read("b.txt") + " " + read("c.txt"));
	}

	/** A single binary payload is written byte for byte; a message without a To header keeps its text. */
	@Test
	public void singlePayloadsKeepTheirBytesAndText() throws Exception {
		// The 0x89, 0 and 0xff bytes would be changed by any text decoding, so an exact match
		// shows the file was written as binary.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
		assertEquals(mName + "img.png", payload(serve(200, "image/png", null, png)).get(0).getFileName());
		assertArrayEquals(png, Files.readAllBytes(new File(TEMP + mName + "img.png").toPath()));

		// serve is about to replace mServer, so the first server is stopped here.
		mServer.stop(0);
		// Outer headers without a To header, a blank line, the inner header, then the text that
		// must come back as the payload content.
		String cpim = "From: <sip:anonymous@anonymous.invalid>\r\n\r\nContent-Type: text/plain\r\n\r\nhello";
		List<FileInfo> texts = payload(serve(200, "message/cpim", "8bit", cpim.getBytes(StandardCharsets.UTF_8)));
		assertEquals("hello", texts.get(0).getPayloadContent());
	}

	/** A search page that fails closes its connection. */
	@Test
	public void failedSearchPageClosesItsConnection() throws Exception {
		// A raw socket lets the test see whether the client closes the connection after an error
		// reply. The backlog of 1 is enough for the one connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<Integer> afterReply = new FutureTask<>(() -> {
				try (Socket socket = server.accept()) {
					// If the client never closes, the final read times out after 5 seconds and
					// afterReply.get throws instead of hanging.
					socket.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					long length = 0;
					for (String header; !(header = in.readLine()).isEmpty();) {
						if (header.toLowerCase().startsWith("content-length:")) {
							// "content-length:" is 15 characters long, so substring(15) leaves
							// just the value.
							length = Long.parseLong(header.substring(15).trim());
						}
					}
					// skip may pass fewer characters than asked, so the loop repeats until the
					// whole request body is consumed.
					while (length > 0) {
						length -= in.skip(length);
					}
					socket.getOutputStream().write(
							"HTTP/1.1 400 Bad Request\r\nContent-Length: 5\r\n\r\nerror".getBytes(StandardCharsets.ISO_8859_1));
					// -1 here means the client closed its end after the 400 reply.
					return in.read();
				}
			});
			new Thread(afterReply).start();
			NMSClient client = new NMSClient(RuntimeEnvironment.getApplication());
			// The empty listener ignores the search result; only what happens to the connection is
			// checked.
			client.search(1, 2, 0, "http://127.0.0.1:" + server.getLocalPort() + "/search", new JSONObject(),
					new Listener() {
					});
			assertEquals(-1, (int) afterReply.get());
			// Keeps the client reachable until the check has passed, so it cannot be collected
			// while its connection is being watched.
			Reference.reachabilityFence(client);
		}
	}

	/** A client built from a base URL reports an expired token on a 401. */
	@Test
	public void unauthorizedWithoutContextReportsExpiredToken() throws Exception {
		int[] error = new int[1];
		String url = serve(401, "application/json", null, new byte[0]);
		// Built from the base URL rather than from a Context.
		new NMSClient(url).delete(1, 2, url, new Listener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				error[0] = errorCode;
			}
		});
		assertEquals(NMSException.ERROR_TOKEN_EXPIRED, error[0]);
	}

	/** A null chat id is parcelled as no chat; a copy keeps the xml string and the file directory. */
	@Test
	public void fileInfoKeepsItsFieldsThroughParcelAndCopy() {
		FileInfo info = new FileInfo();
		// The cast selects the Long overload, so the chat id is really null.
		info.setChatId((Long) null);
		info.setFileXmlString("<file/>");
		info.setFileDir("dir");
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// A null chat id comes back from the parcel as -1.
		assertEquals(-1L, (long) FileInfo.CREATOR.createFromParcel(parcel).getChatId());
		parcel.recycle();
		assertNull(info.getChatIdStr());
		FileInfo copy = new FileInfo(info);
		assertEquals("<file/> dir", copy.getFileXmlString() + " " + copy.getFileDir());
	}

	/**
	 * Abstract only so it is always subclassed; the search test's subclass overrides nothing.
	 */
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

		@Override
		public void onObjectRquestCompleted(long requestId, MsgObject msgObj) {
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
		}
	}
}
