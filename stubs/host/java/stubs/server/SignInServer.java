/*
 * Loopback stand-in for the sign-in server (IAM) that IAMClient talks to: it trades a one-time
 * authorization code for an access token (POST /token, form body), gives the account's profile for
 * a bearer token (GET /profile) and signs a token out (POST /signout, form body token=...).
 * Accounts and their codes are made by the tests and the start command (newCode), as the web
 * sign-in page would; tokens live in memory until signed out.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInServer extends LoopbackServer {
	/** Seconds an access token is announced to last. */
	private static final int TOKEN_LIFETIME = 3600;

	public static final class Account {
		public final String tmoId = newId();
		public final String email;
		/** The phone numbers the account holds. */
		public final List<String> lines;

		Account(String email, List<String> lines) {
			this.email = email;
			this.lines = lines;
		}

		boolean holds(String msisdn) {
			return lines.stream().anyMatch(line -> digits(line).equals(digits(msisdn)));
		}
	}

	private final Map<String, Account> mAccounts = new HashMap<>();
	private final Map<String, Account> mCodes = new HashMap<>();
	private final Map<String, Account> mTokens = new HashMap<>();

	public SignInServer() {
		super("/iam");
	}

	/**
	 * A fresh authorization code for the account with this email, made on first use with these
	 * lines, as the sign-in page hands one to the app after the user signed in.
	 */
	public synchronized String newCode(String email, String... lines) {
		Account account = mAccounts.computeIfAbsent(email, key -> new Account(key, Arrays.asList(lines)));
		String code = newId();
		mCodes.put(code, account);
		return code;
	}

	/** The account an access token was issued to, null once signed out or never issued. */
	public synchronized Account account(String accessToken) {
		return accessToken == null ? null : mTokens.get(accessToken);
	}

	public synchronized Account accountOfLine(String msisdn) {
		return mAccounts.values().stream().filter(a -> a.holds(msisdn)).findFirst().orElse(null);
	}

	public synchronized Account accountById(String tmoId) {
		return mAccounts.values().stream().filter(a -> a.tmoId.equals(tmoId)).findFirst().orElse(null);
	}

	@Override
	synchronized void serve(HttpExchange exchange, String sub) throws Exception {
		String method = exchange.getRequestMethod();
		if (sub.equals("/token") && method.equals("POST")) {
			Map<String, String> fields = form(text(exchange));
			Account account = mCodes.remove(String.valueOf(fields.get("code")));
			if (!"authorization_code".equals(fields.get("grant_type")) || account == null
					|| fields.get("client_id") == null || fields.get("redirect_uri") == null) {
				json(exchange, 400, error("invalid_grant"));
				return;
			}
			String token = newId();
			mTokens.put(token, account);
			json(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
					.put("expires_in", TOKEN_LIFETIME).put("refresh_token", newId()).put("tmobileid", account.tmoId));
		} else if (sub.equals("/profile") && method.equals("GET")) {
			Account account = account(credential(exchange, "Bearer "));
			if (account == null) {
				json(exchange, 401, error("invalid_token"));
				return;
			}
			json(exchange, 200, new JSONObject().put("tmobileid", account.tmoId)
					.put("TMO_ID_profile", new JSONObject().put("email", account.email))
					.put("associated_lines", new JSONArray(account.lines)));
		} else if (sub.equals("/signout") && method.equals("POST")) {
			boolean signedOut = mTokens.remove(String.valueOf(form(text(exchange)).get("token"))) != null;
			json(exchange, 200, new JSONObject().put("isSignedOut", String.valueOf(signedOut)));
		} else {
			json(exchange, 404, error("not found"));
		}
	}
}
