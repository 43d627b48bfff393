/*
 * Loopback stand-in for the web services gateway (WSG) that WSGClient talks to. It keeps hunt
 * groups per line in memory: PUT .../lines/<line>/huntgroup/<sim>?access_token= (AKA token in the
 * body) adds the SIM to one line's group, PUT .../lines/huntgroup/<sim> adds it to every line of
 * msisdn_sit_list whose SIT matches, DELETE .../lines/<line>/huntgroup/<sim> removes it from one,
 * DELETE .../lines/<sim>/participantList from all. It also answers POST
 * /phone20/thirdpartycall/v1/imrn with a fresh routing number (TRN), GET /rest/address/address
 * with the line's E911 address and GET .../lineManagement/v1/lines/ban/<account> with the
 * account's lines. Tokens are checked against the entitlement and sign-in stand-ins ("SIT=<token>"
 * of the line; 401 when unknown).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GatewayServer extends LoopbackServer {
	private static final String HUNT_GROUPS = "/phone20/huntgroupManagement/v1/lines/";
	private static final String TRN = "/phone20/thirdpartycall/v1/imrn";
	private static final String ADDRESS = "/rest/address/address";
	private static final String BANS = "/phone20/lineManagement/v1/lines/ban/";

	private final EntitlementServer mEntitlement;
	private final SignInServer mSignIn;
	/** Line digits to the SIM numbers in its hunt group. */
	private final Map<String, Set<String>> mHuntGroups = new HashMap<>();
	private long mNextTrn = 1;
	/** When not 0, the HTTP status every request is answered with, as an overloaded gateway would. */
	private int mFailStatus;

	public GatewayServer(EntitlementServer entitlement, SignInServer signIn) {
		super("/wsg");
		mEntitlement = entitlement;
		mSignIn = signIn;
	}

	/** The SIM numbers (digits) in the line's hunt group. */
	public synchronized Set<String> huntGroup(String msisdn) {
		return new LinkedHashSet<>(mHuntGroups.getOrDefault(digits(msisdn), Set.of()));
	}

	/** Answers every following request with this HTTP status (e.g. 504); 0 serves again. */
	public synchronized void failWith(int status) {
		mFailStatus = status;
	}

	@Override
	synchronized void serve(HttpExchange exchange, String sub) throws Exception {
		if (mFailStatus != 0) {
			json(exchange, mFailStatus, error("failing"));
			return;
		}
		String method = exchange.getRequestMethod();
		String sit = credential(exchange, "SIT=");
		String owner = mEntitlement.lineOfSit(sit);
		if (sub.startsWith(HUNT_GROUPS) && method.equals("PUT")) {
			addToHuntGroups(exchange, sub.substring(HUNT_GROUPS.length()).split("/"), new JSONObject(text(exchange)));
		} else if (owner == null) {
			json(exchange, 401, error("invalid SIT"));
		} else if (sub.startsWith(HUNT_GROUPS) && method.equals("DELETE")) {
			String[] path = sub.substring(HUNT_GROUPS.length()).split("/");
			if (!digits(path[0]).equals(digits(owner))) {
				json(exchange, 401, error("SIT of another line"));
			} else if (path.length == 3 && path[1].equals("huntgroup")) {
				boolean removed = mHuntGroups.getOrDefault(digits(path[0]), new LinkedHashSet<>()).remove(digits(path[2]));
				json(exchange, removed ? 200 : 404, new JSONObject().put("line", path[0]).put("removed", removed));
			} else if (path.length == 2 && path[1].equals("participantList")) {
				JSONArray lines = new JSONArray();
				mHuntGroups.forEach((line, sims) -> {
					if (sims.remove(digits(path[0]))) {
						lines.put(line);
					}
				});
				json(exchange, 200, new JSONObject().put("removedFrom", lines));
			} else {
				json(exchange, 404, error("not found"));
			}
		} else if (sub.equals(TRN) && method.equals("POST")) {
			if (text(exchange).isEmpty()) {
				json(exchange, 400, error("no telephony payload"));
				return;
			}
			String trn = String.format("+1999%07d", mNextTrn++);
			exchange.getResponseHeaders().set("Location", url() + TRN + "/" + trn);
			json(exchange, 201, new JSONObject().put("imrn", trn).put("msisdn", owner));
		} else if (sub.equals(ADDRESS) && method.equals("GET")) {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String msisdn = digits(query.get("msisdn"));
			String address = mEntitlement.e911Address(owner);
			if (!"E911".equals(query.get("addressType")) || msisdn.isEmpty() || !digits(owner).endsWith(msisdn)) {
				json(exchange, 403, error("not the SIT's line"));
			} else if (address == null) {
				json(exchange, 404, error("no E911 address"));
			} else {
				json(exchange, 200, new JSONObject().put("addressType", "E911").put("msisdn", msisdn).put("address", address));
			}
		} else if (sub.startsWith(BANS) && method.equals("GET")) {
			SignInServer.Account account = mSignIn.accountById(sub.substring(BANS.length()));
			if (account == null) {
				json(exchange, 404, error("unknown account"));
				return;
			}
			JSONArray lines = new JSONArray();
			for (String line : account.lines) {
				lines.put(new JSONObject().put("msisdn", line));
			}
			json(exchange, 200, new JSONObject().put("bans", new JSONArray().put(new JSONObject().put("ban", account.tmoId).put("lines", lines))));
		} else {
			json(exchange, 404, error("not found"));
		}
	}

	/** path: <line>/huntgroup/<sim> (one line, OAuth query token) or huntgroup/<sim> (the list's lines, their SITs). */
	private void addToHuntGroups(HttpExchange exchange, String[] path, JSONObject body) throws Exception {
		if (!mEntitlement.isAkaToken(body.optString("aka_token", null))) {
			json(exchange, 403, error("invalid aka_token"));
		} else if (path.length == 3 && path[1].equals("huntgroup")) {
			if (mSignIn.account(form(exchange.getRequestURI().getRawQuery()).get("access_token")) == null) {
				json(exchange, 401, error("invalid access_token"));
			} else if (!mEntitlement.isLine(path[0])) {
				json(exchange, 404, error("unknown line"));
			} else {
				boolean added = join(path[0], path[2], body.optString("oldSIM_MSISDN", null));
				exchange.getResponseHeaders().set("Location", url() + HUNT_GROUPS + path[0] + "/huntgroup/" + path[2]);
				json(exchange, added ? 201 : 200, new JSONObject().put("line", path[0]).put("members", new JSONArray(huntGroup(path[0]))));
			}
		} else if (path.length == 2 && path[0].equals("huntgroup")) {
			JSONArray list = body.optJSONArray("msisdn_sit_list");
			JSONArray results = new JSONArray();
			for (int i = 0; list != null && i < list.length(); i++) {
				String line = list.getJSONObject(i).optString("assertedMSISDN");
				String owner = mEntitlement.lineOfSit(list.getJSONObject(i).optString("SIT", null));
				boolean allowed = owner != null && digits(owner).equals(digits(line));
				if (allowed) {
					join(line, path[1], null);
				}
				results.put(new JSONObject().put("assertedMSISDN", line).put("status", allowed ? "added" : "unauthorized"));
			}
			json(exchange, 200, new JSONObject().put("results", results));
		} else {
			json(exchange, 404, error("not found"));
		}
	}

	/** Puts the SIM into the line's group, in place of the old SIM if one is named; false if it was in. */
	private boolean join(String line, String sim, String oldSim) {
		Set<String> sims = mHuntGroups.computeIfAbsent(digits(line), key -> new LinkedHashSet<>());
		if (oldSim != null) {
			sims.remove(digits(oldSim));
		}
		return sims.add(digits(sim));
	}
}
