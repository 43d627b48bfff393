/*
 * Loopback stand-in for the consent server (CNS) that CNSClient talks to. initiate (POST) decodes
 * the request token with the app's own Blowfish/MD5 scheme (com.lge.lib.util.StringUtil; key =
 * MD5(BFEncText + deviceId + MD5(timeStamp)), deviceId = MD5 of the token's device-id) and answers
 * with the SIM line's account, each field encoded with the same key. authorize (POST, the signed-in
 * account's token) keeps a pending line per msisdn with a transaction id, query (GET ?status=)
 * lists the account's lines in that status and cancel (POST msisdn, transactionId) drops a pending
 * one. Replies are {"statusCode":"success",...} or {"statusCode":"error","errorCode":...}.
 */
package stubs.server;

import com.lge.lib.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsentServer extends LoopbackServer {
	/** Error codes; 5002 is the one the app knows (cancel of a line no longer pending). */
	private static final String BAD_TOKEN = "4000";
	private static final String UNAUTHORIZED = "4010";
	private static final String NOT_FOUND = "4040";
	private static final String NOT_CANCELLABLE = "5002";

	private static final class Request {
		String msisdn, transactionId = newId(), status = "pending";
	}

	private final SignInServer mSignIn;
	/** Account id to its requests, keyed by line digits. */
	private final Map<String, Map<String, Request>> mRequests = new HashMap<>();
	private String mBlowfishText;

	public ConsentServer(SignInServer signIn) {
		super("/cns");
		mSignIn = signIn;
	}

	/** The BFEncText the device config hands the app. */
	public synchronized void setBlowfishText(String text) {
		mBlowfishText = text;
	}

	@Override
	synchronized void serve(HttpExchange exchange, String sub) throws Exception {
		String method = exchange.getRequestMethod();
		if (sub.equals("/initiate") && method.equals("POST")) {
			JSONObject body = new JSONObject(text(exchange));
			String key = key(body);
			Map<String, String> token = token(body, key);
			SignInServer.Account account = token == null ? null : mSignIn.accountOfLine(token.get("msisdn"));
			if (account == null) {
				failure(exchange, token == null ? 400 : 404, token == null ? BAD_TOKEN : NOT_FOUND);
				return;
			}
			json(exchange, 200, success().put("tmoId", StringUtil.encodeBlowfish(account.tmoId, key))
					.put("emailId", StringUtil.encodeBlowfish(account.email, key))
					.put("atn1", StringUtil.encodeBlowfish(account.lines.size() > 0 ? account.lines.get(0) : "", key))
					.put("atn2", StringUtil.encodeBlowfish(account.lines.size() > 1 ? account.lines.get(1) : "", key)));
			return;
		}
		String authorization = header(exchange, "Authorization");
		int space = authorization == null ? -1 : authorization.indexOf(' ');
		SignInServer.Account account = space < 0 ? null : mSignIn.account(authorization.substring(space + 1));
		if (account == null) {
			failure(exchange, 401, UNAUTHORIZED);
			return;
		}
		Map<String, Request> requests = mRequests.computeIfAbsent(account.tmoId, id -> new LinkedHashMap<>());
		if (sub.equals("/authorize") && method.equals("POST")) {
			JSONObject body = new JSONObject(text(exchange));
			Map<String, String> token = token(body, key(body));
			if (token == null || StringUtil.empty(token.get("msisdn"))) {
				failure(exchange, 400, BAD_TOKEN);
				return;
			}
			Request request = new Request();
			request.msisdn = token.get("msisdn");
			requests.put(digits(request.msisdn), request);
			json(exchange, 200, success().put("transactionId", request.transactionId));
		} else if (sub.equals("/query") && method.equals("GET")) {
			String status = form(exchange.getRequestURI().getRawQuery()).get("status");
			JSONArray msisdns = new JSONArray();
			for (Request request : requests.values()) {
				if (status == null || status.equals(request.status)) {
					msisdns.put(new JSONObject().put("msisdn", request.msisdn).put("transactionId", request.transactionId)
							.put("status", request.status));
				}
			}
			json(exchange, 200, success().put("msisdns", msisdns));
		} else if (sub.equals("/cancel") && method.equals("POST")) {
			JSONObject body = new JSONObject(text(exchange));
			Request request = requests.get(digits(body.optString("msisdn")));
			if (request == null || !request.transactionId.equals(body.optString("transactionId"))) {
				failure(exchange, 404, NOT_FOUND);
			} else if (!request.status.equals("pending")) {
				failure(exchange, 409, NOT_CANCELLABLE);
			} else {
				requests.remove(digits(request.msisdn));
				json(exchange, 200, success());
			}
		} else {
			failure(exchange, 404, NOT_FOUND);
		}
	}

	private String key(JSONObject body) {
		return StringUtil.hashMD5(mBlowfishText + body.optString("deviceId") + StringUtil.hashMD5(body.optString("timeStamp")));
	}

	/** The token's "name=value, ..." fields; null when it does not decode or names another device. */
	private static Map<String, String> token(JSONObject body, String key) {
		String text = StringUtil.decodeBlowfish(body.optString("token"), key);
		if (StringUtil.empty(text)) {
			return null;
		}
		Map<String, String> fields = new HashMap<>();
		for (String field : text.split(", ")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				fields.put(field.substring(0, eq), field.substring(eq + 1));
			}
		}
		boolean sameDevice = body.optString("deviceId").equals(StringUtil.hashMD5(fields.get("device-id")));
		return sameDevice && body.optString("timeStamp").equals(fields.get("Timestamp")) ? fields : null;
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("statusCode", "success");
	}

	private static void failure(HttpExchange exchange, int status, String errorCode) throws Exception {
		json(exchange, status, new JSONObject().put("statusCode", "error").put("errorCode", errorCode));
	}
}
