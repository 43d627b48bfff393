/*
 * Loopback stand-in for the entitlement server (SES) that SESClient posts to: a gzip JSON array of
 * messages in, a gzip JSON array with one reply per message-id out (Content-Length set). Each call
 * starts with a 3gppAuthentication message: without a token it answers 1003 with an EAP-AKA
 * challenge built from the test USIM's keys (stubs.phone.UsimCard), with the client's answer it
 * checks AT_RES and AT_MAC and issues an AKA token, with a token it checks that token. The other
 * messages run on the lines the tests and the start command set (addLine), and on the devices,
 * service instances, instance tokens (SIT) and push tokens the calls leave behind. A bearer token
 * must be one the sign-in stand-in issued, else the reply is HTTP 401. POST /e911 (form fields
 * server-data and address) is the E911 address page manageLocationAndTC points at.
 */
package stubs.server;

import com.lge.lib.aka.eap.EAPAkaAttributes;
import com.lge.lib.aka.eap.EAPAkaKey;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import stubs.phone.UsimCard;

public class EntitlementServer extends LoopbackServer {
	private static final int OK = 1000;
	private static final int AKA_CHALLENGE = 1003;
	private static final int AKA_AUTH_FAILED = 1006;
	private static final int FORBIDDEN = 1007;
	private static final int INVALID_FINGERPRINT = 1041;
	private static final int INVALID_INSTANCE = 1053;
	private static final int NO_MSISDN = 1060;
	private static final int INVALID_MSISDN = 1070;
	private static final int UNSUPPORTED = 9999;

	private static final long SIT_LIFETIME_MS = 24 * 3600 * 1000L;
	/** The line type getMSISDN takes as the SIM's own line. */
	private static final String PRIMARY = "primary";

	private static final class Line {
		String msisdn, name, type, fingerprint = newId();
		boolean defaultAccount;
	}

	private static final class Device {
		String name, account;
		int type;
	}

	private static final class Instance {
		String id = newId(), deviceId, serviceName, msisdn, friendlyName;
	}

	private static final class Sit {
		final String instance;
		final long expiry;

		Sit(String instance, long expiry) {
			this.instance = instance;
			this.expiry = expiry;
		}
	}

	private final SignInServer mSignIn;
	private final SecureRandom mRandom = new SecureRandom();
	/** Keyed by the number's digits. */
	private final Map<String, Line> mLines = new LinkedHashMap<>();
	private final Map<String, Device> mDevices = new LinkedHashMap<>();
	private final Map<String, Instance> mInstances = new LinkedHashMap<>();
	private final Map<String, Sit> mSits = new HashMap<>();
	private final Set<String> mAkaTokens = new HashSet<>();
	/** imsi-eap and EAP identifier to the challenge sent (identifier byte followed by RAND): one per exchange under way. */
	private final Map<String, byte[]> mChallenges = new HashMap<>();
	/** EAP identifiers in turn, so exchanges under way at once never share one. */
	private int mNextIdentifier;
	private final Map<String, String> mPushTokens = new HashMap<>();
	private final Map<String, String> mE911Addresses = new HashMap<>();
	private String mDeviceConfig;
	private long mSitLifetime = SIT_LIFETIME_MS;
	private int mRejectedTokens;

	public EntitlementServer(SignInServer signIn) {
		super("/ses");
		mSignIn = signIn;
	}

	public synchronized void addLine(String msisdn, String lineName, String lineType, boolean defaultAccount) {
		Line line = new Line();
		line.msisdn = msisdn;
		line.name = lineName;
		line.type = lineType;
		line.defaultAccount = defaultAccount;
		mLines.put(digits(msisdn), line);
	}

	public synchronized void removeLine(String msisdn) {
		mLines.remove(digits(msisdn));
	}

	/** How long the instance tokens issued from now on stay valid. */
	public synchronized void setSitLifetime(long millis) {
		mSitLifetime = millis;
	}

	/** The next count instance-token requests are answered as for an unknown instance. */
	public synchronized void rejectInstanceTokens(int count) {
		mRejectedTokens = count;
	}

	/** The XML document manageConnectivity configure (operation 3) hands out. */
	public synchronized void setDeviceConfig(String xml) {
		mDeviceConfig = xml;
	}

	public synchronized void setE911Address(String msisdn, String address) {
		mE911Addresses.put(digits(msisdn), address);
	}

	public synchronized String e911Address(String msisdn) {
		return mE911Addresses.get(digits(msisdn));
	}

	public synchronized boolean isLine(String msisdn) {
		return mLines.containsKey(digits(msisdn));
	}

	public synchronized boolean isAkaToken(String token) {
		return mAkaTokens.contains(token);
	}

	/** The number of the line a service-instance token was issued for, null when unknown or expired. */
	public synchronized String lineOfSit(String sit) {
		Sit issued = mSits.get(sit);
		Instance instance = issued == null || issued.expiry < System.currentTimeMillis() ? null : mInstances.get(issued.instance);
		return instance == null ? null : instance.msisdn;
	}

	/** The name the device gave when it last authenticated, null if it never did. */
	public synchronized String deviceName(String deviceId) {
		Device device = mDevices.get(deviceId);
		return device == null ? null : device.name;
	}

	/** The push token the device registered for this line and service, null if none. */
	public synchronized String pushToken(String msisdn, String serviceName) {
		for (Map.Entry<String, String> e : mPushTokens.entrySet()) {
			if (e.getKey().endsWith(" " + serviceName + " " + digits(msisdn))) {
				return e.getValue();
			}
		}
		return null;
	}

	@Override
	synchronized void serve(HttpExchange exchange, String sub) throws Exception {
		if (sub.equals("/e911")) {
			Map<String, String> fields = form(text(exchange));
			Line line = lineOf(fields.get("server-data"));
			if (line == null || fields.get("address") == null) {
				json(exchange, 404, error("unknown line"));
				return;
			}
			mE911Addresses.put(digits(line.msisdn), fields.get("address"));
			json(exchange, 200, new JSONObject().put("msisdn", line.msisdn));
			return;
		}
		String bearer = credential(exchange, "bearer ");
		if (bearer != null && mSignIn.account(bearer) == null) {
			json(exchange, 401, error("invalid_token"));
			return;
		}
		JSONArray messages = new JSONArray(text(exchange));
		JSONArray replies = new JSONArray();
		boolean authenticated = false;
		for (int i = 0; i < messages.length(); i++) {
			JSONObject msg = messages.getJSONObject(i);
			JSONObject reply = new JSONObject().put("message-id", msg.getInt("message-id"));
			int code;
			if (msg.optString("method").equals("3gppAuthentication")) {
				code = authenticate(msg, reply);
				authenticated = code == OK;
			} else {
				code = authenticated ? operate(msg, reply, bearer, exchange.getLocalAddress().getHostString()) : AKA_AUTH_FAILED;
			}
			replies.put(reply.put("response-code", code));
		}
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		reply(exchange, 200, "application/json", gzip(replies.toString()));
	}

	private int authenticate(JSONObject msg, JSONObject reply) throws JSONException {
		String imsiEap = msg.optString("imsi-eap");
		if (!imsiEap.startsWith("0" + UsimCard.IMSI + "@")) {
			return AKA_AUTH_FAILED;
		}
		if (msg.has("aka-challenge-rsp")) {
			if (!answerMatches(imsiEap, msg.getString("aka-challenge-rsp"))) {
				return AKA_AUTH_FAILED;
			}
			String token = newId();
			mAkaTokens.add(token);
			reply.put("aka-token", token);
		} else if (msg.has("aka-token")) {
			if (!isAkaToken(msg.getString("aka-token"))) {
				return AKA_AUTH_FAILED;
			}
		} else {
			reply.put("aka-challenge", challenge(imsiEap));
			return AKA_CHALLENGE;
		}
		Device device = mDevices.computeIfAbsent(msg.getString("device-id"), id -> new Device());
		device.name = msg.optString("device-name", device.name);
		device.type = msg.optInt("device-type");
		return OK;
	}

	/** EAP-Request/AKA-Challenge: AT_RAND, AT_AUTN and AT_MAC keyed with K_aut of the USIM's CK and IK. */
	private String challenge(String imsiEap) {
		byte[] rand = new byte[16];
		mRandom.nextBytes(rand);
		byte[] packet = new byte[8 + 3 * 20];
		packet[0] = 1;
		packet[1] = (byte) mNextIdentifier++;
		packet[3] = (byte) packet.length;
		packet[4] = 23;
		packet[5] = 1;
		attribute(packet, 8, 1, rand);
		attribute(packet, 28, 2, UsimCard.autn(rand));
		attribute(packet, 48, 11, EAPAkaAttributes.generateMac(packet, kAut(imsiEap, UsimCard.authenticate(rand))));
		byte[] sent = new byte[17];
		sent[0] = packet[1];
		System.arraycopy(rand, 0, sent, 1, 16);
		mChallenges.put(imsiEap + "#" + sent[0], sent);
		return Base64.getEncoder().encodeToString(packet);
	}

	private static void attribute(byte[] packet, int at, int type, byte[] value) {
		packet[at] = (byte) type;
		packet[at + 1] = 5;
		System.arraycopy(value, 0, packet, at + 4, 16);
	}

	/** The EAP-Response/AKA-Challenge must carry the USIM's RES and an AT_MAC made with the same K_aut. */
	private boolean answerMatches(String imsiEap, String answer) {
		byte[] packet = Base64.getMimeDecoder().decode(answer);
		byte[] sent = packet.length < 2 ? null : mChallenges.remove(imsiEap + "#" + packet[1]);
		if (sent == null || packet.length < 8 || packet[0] != 2 || packet[1] != sent[0] || packet[4] != 23 || packet[5] != 1) {
			return false;
		}
		byte[][] resCkIk = UsimCard.authenticate(Arrays.copyOfRange(sent, 1, 17));
		byte[] res = null;
		int mac = -1;
		for (int at = 8; at + 4 <= packet.length; ) {
			int length = (packet[at + 1] & 0xff) * 4;
			if (length == 0 || at + length > packet.length) {
				return false;
			}
			if (packet[at] == 3 && 4 + ((packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff) / 8 <= length) {
				res = Arrays.copyOfRange(packet, at + 4, at + 4 + ((packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff) / 8);
			} else if (packet[at] == 11 && length == 20) {
				mac = at + 4;
			}
			at += length;
		}
		if (res == null || mac < 0 || !MessageDigest.isEqual(res, resCkIk[0])) {
			return false;
		}
		byte[] zeroed = packet.clone();
		Arrays.fill(zeroed, mac, mac + 16, (byte) 0);
		return MessageDigest.isEqual(Arrays.copyOfRange(packet, mac, mac + 16), EAPAkaAttributes.generateMac(zeroed, kAut(imsiEap, resCkIk)));
	}

	/** K_aut as RFC 4187 derives it from the identity, IK and CK (the library's key schedule). */
	private static byte[] kAut(String imsiEap, byte[][] resCkIk) {
		EAPAkaKey key = new EAPAkaKey();
		key.init(imsiEap.trim().getBytes(), resCkIk[2], resCkIk[1]);
		return key.getKout();
	}

	private int operate(JSONObject msg, JSONObject reply, String bearer, String host) throws JSONException {
		String deviceId = msg.getString("device-id");
		Device device = mDevices.get(deviceId);
		SignInServer.Account account = mSignIn.account(bearer);
		boolean linked = account != null && account.tmoId.equals(device.account);
		switch (msg.optString("method")) {
			case "manageConnectivity":
				return manageConnectivity(msg.optInt("operation", -1), deviceId, device, account, reply, host);
			case "getMSISDN":
				for (Line line : mLines.values()) {
					if (PRIMARY.equals(line.type)) {
						reply.put("msisdn", line.msisdn).put("service-fingerprint", line.fingerprint);
						return OK;
					}
				}
				return NO_MSISDN;
			case "registeredMSISDN":
				if (!linked || msg.optInt("operation", -1) != 0) {
					return linked ? UNSUPPORTED : FORBIDDEN;
				}
				JSONArray lines = new JSONArray();
				for (Line line : mLines.values()) {
					lines.put(new JSONObject().put("msisdn", line.msisdn).put("line-name", line.name)
							.put("default-account", line.defaultAccount).put("service-fingerprint", line.fingerprint)
							.put("is-owner", true).put("service-name", "vowifi")
							.put("line-metadata", base64("line-type=\"" + line.type + "\"")));
				}
				reply.put("registered-msisdns", lines);
				return OK;
			case "registeredDevices":
				if (!linked) {
					return FORBIDDEN;
				}
				JSONArray devices = new JSONArray();
				for (Map.Entry<String, Device> e : mDevices.entrySet()) {
					JSONArray instances = new JSONArray();
					for (Instance instance : mInstances.values()) {
						if (instance.deviceId.equals(e.getKey())) {
							instances.put(instanceJson(instance));
						}
					}
					devices.put(new JSONObject().put("device-id", e.getKey()).put("device-name", e.getValue().name)
							.put("device-type", e.getValue().type).put("service-instances", instances));
				}
				reply.put("device-info", devices);
				return OK;
			case "managePushToken":
				if (!msg.isNull("msisdn") && !isLine(msg.getString("msisdn"))) {
					return INVALID_MSISDN;
				}
				String key = deviceId + " " + msg.optString("service-name") + " " + digits(msg.optString("msisdn"));
				if (msg.optInt("operation", -1) == 0) {
					mPushTokens.put(key, msg.getString("push-token"));
				} else {
					mPushTokens.remove(key);
				}
				return OK;
			case "manageService":
				return manageService(msg, deviceId, bearer != null, reply);
			case "manageLocationAndTC":
				Line line = lineOf(msg.optString("service-fingerprint"));
				if (line == null) {
					return INVALID_FINGERPRINT;
				}
				reply.put("location-status", mE911Addresses.containsKey(digits(line.msisdn))).put("tc-status", true)
						.put("server-url", url() + "/e911").put("server-data", line.fingerprint);
				return OK;
			case "manageSteering":
				JSONObject info = msg.getJSONObject("device-info");
				boolean wlan = !info.optBoolean("roaming") && info.optInt("battery") >= 20;
				reply.put("steering-metadata", base64("preferred-access=" + (wlan ? "wlan" : "cellular")));
				return OK;
			default:
				return UNSUPPORTED;
		}
	}

	private int manageConnectivity(int operation, String deviceId, Device device, SignInServer.Account account,
			JSONObject reply, String host) throws JSONException {
		switch (operation) {
			case 0: // activate
				reply.put("epdg-addresses", new JSONArray().put(host));
				reply.put("service-names", new JSONArray().put(new JSONObject().put("service-name", "vowifi")));
				return OK;
			case 2: // delete: the device and all it holds
				if (account == null) {
					return FORBIDDEN;
				}
				mDevices.remove(deviceId);
				mInstances.values().removeIf(instance -> instance.deviceId.equals(deviceId));
				mSits.values().removeIf(sit -> !mInstances.containsKey(sit.instance));
				mPushTokens.keySet().removeIf(key -> key.startsWith(deviceId + " "));
				return OK;
			case 3: // configure
				if (mDeviceConfig == null) {
					return UNSUPPORTED;
				}
				reply.put("device-config", base64(mDeviceConfig));
				return OK;
			case 4: // add-oauth: the signed-in account now holds this device
				if (account == null) {
					return FORBIDDEN;
				}
				device.account = account.tmoId;
				return OK;
			default:
				return UNSUPPORTED;
		}
	}

	private int manageService(JSONObject msg, String deviceId, boolean bearer, JSONObject reply) throws JSONException {
		int operation = msg.optInt("operation", -1);
		if (operation == 0) {
			JSONObject item = msg.getJSONObject("service-item");
			Line line = lineOf(item.optString("service-fingerprint"));
			if (line == null) {
				return INVALID_FINGERPRINT;
			}
			Instance instance = null;
			for (Instance each : mInstances.values()) {
				if (each.deviceId.equals(deviceId) && digits(each.msisdn).equals(digits(line.msisdn))) {
					instance = each;
				}
			}
			if (instance == null) {
				instance = new Instance();
				instance.deviceId = deviceId;
				instance.serviceName = item.optString("service-name");
				instance.msisdn = line.msisdn;
				mInstances.put(instance.id, instance);
			}
			reply.put("service-instance", instanceJson(instance));
			return OK;
		}
		JSONObject sent = msg.optJSONObject("service-instance");
		Instance instance = sent == null ? null : mInstances.get(sent.optString("service-instance-id"));
		if (instance == null || !instance.deviceId.equals(deviceId)) {
			return INVALID_INSTANCE;
		}
		switch (operation) {
			case 2: // remove
				if (!bearer) {
					return FORBIDDEN;
				}
				mInstances.remove(instance.id);
				mSits.values().removeIf(sit -> sit.instance.equals(instance.id));
				return OK;
			case 5: // instance token
				if (mRejectedTokens > 0) {
					mRejectedTokens--;
					return INVALID_INSTANCE;
				}
				String sit = newId();
				long expiry = System.currentTimeMillis() + mSitLifetime;
				mSits.put(sit, new Sit(instance.id, expiry));
				reply.put("instance-token", new JSONObject().put("service-instance-token", sit).put("expiration-time", utc(expiry)));
				return OK;
			case 7: // assign name
				if (!bearer) {
					return FORBIDDEN;
				}
				instance.friendlyName = sent.optString("friendly-name", null);
				return OK;
			default:
				return UNSUPPORTED;
		}
	}

	private Line lineOf(String fingerprint) {
		for (Line line : mLines.values()) {
			if (line.fingerprint.equals(fingerprint)) {
				return line;
			}
		}
		return null;
	}

	private static JSONObject instanceJson(Instance instance) throws JSONException {
		return new JSONObject().put("service-name", instance.serviceName).put("service-instance-id", instance.id)
				.put("is-owner", true).put("msisdn", instance.msisdn).put("friendly-name", instance.friendlyName);
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
