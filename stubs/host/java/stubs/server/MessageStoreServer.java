/*
 * Loopback stand-in for the network message store (NMS) that NMSClient and WSGClient's archived
 * message call reach. Objects are kept in memory per line and folder; the tests and the start
 * command add them (addObject, addPayloadPart). Under any path prefix (the app builds
 * <sitUrl>/nms/<version>/<store>) it serves .../tel%3a%2b<msisdn>/objects/...: operations/search
 * (POST; folder scope, minDate, date order, cursor paging by maxEntries), operations/bulkDelete
 * (DELETE with a body), <id> (GET, DELETE), <id>/flags/<flag> (PUT adds the flag), <id>/payload
 * (GET: one part alone, several as multipart) and <id>/payloadParts/<n> (GET). Every request needs
 * "Authorization: SIT <token>" (or "SIT=<token>") with a token the entitlement stand-in issued for
 * that line: unknown or expired gives 401, another line's gives 403.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps every stored object in one insertion-ordered map keyed by id, shared by all lines; the add
 * methods and serve are synchronized on this server, so none of them interleave. serve finds the
 * line in the path before anything else, answering 404 when the line marker has no slash after it.
 * Only then does it check the SIT with the entitlement server, and it reads a body only after that
 * check. An object stored for another line is answered as missing. addObject with an id already in
 * use replaces the stored object. Reply links are built from url() plus the path up to the line.
 */
public class MessageStoreServer extends LoopbackServer {
	private static final String LINE_MARK = "/tel%3a%2b";

	private static final class Part {
		String contentType, fileName;
		byte[] body;
	}

	private static final class StoredObject {
		String id, line, folder;
		long date;
		Map<String, String> attributes;
		Set<String> flags = new LinkedHashSet<>();
		List<Part> parts = new ArrayList<>();
	}

	private final EntitlementServer mEntitlement;
	private final Map<String, StoredObject> mObjects = new LinkedHashMap<>();
	private int mNextId = 1;

	public MessageStoreServer(EntitlementServer entitlement) {
		super("");
		mEntitlement = entitlement;
	}

	/**
	 * Stores an object in the line's folder and returns its id. Its date is the DATE attribute
	 * (yyyy-MM-ddTHH:mm:ssZ); without one it is now, written into DATE.
	 */
	public synchronized String addObject(String msisdn, String folderId, Map<String, String> attributes) {
		return addObject("obj" + mNextId++, msisdn, folderId, attributes);
	}

	/** addObject under the given id. */
	public synchronized String addObject(String id, String msisdn, String folderId, Map<String, String> attributes) {
		StoredObject object = new StoredObject();
		object.id = id;
		object.line = digits(msisdn);
		object.folder = folderId;
		object.attributes = new LinkedHashMap<>(attributes);
		try {
			object.date = parseUtc(attributes.get("DATE"));
		} catch (Exception e) {
			object.date = System.currentTimeMillis();
			object.attributes.put("DATE", utc(object.date));
		}
		mObjects.put(object.id, object);
		return object.id;
	}

	/** Adds a payload part to the object; fileName names it in a multipart reply. */
	public synchronized void addPayloadPart(String objectId, String contentType, String fileName, byte[] body) {
		Part part = new Part();
		part.contentType = contentType;
		part.fileName = fileName;
		part.body = body;
		mObjects.get(objectId).parts.add(part);
	}

	@Override
	synchronized void serve(HttpExchange exchange, String sub) throws Exception {
		int mark = sub.toLowerCase().indexOf(LINE_MARK);
		int end = mark < 0 ? -1 : sub.indexOf('/', mark + LINE_MARK.length());
		if (end < 0) {
			json(exchange, 404, error("not found"));
			return;
		}
		String line = digits(sub.substring(mark + LINE_MARK.length(), end));
		String sit = credential(exchange, "SIT");
		String owner = sit == null ? null : mEntitlement.lineOfSit(sit.startsWith("=") ? sit.substring(1) : sit);
		if (owner == null) {
			json(exchange, 401, error("invalid SIT"));
			return;
		}
		if (!digits(owner).equals(line)) {
			json(exchange, 403, error("SIT of another line"));
			return;
		}
		String base = url() + sub.substring(0, end);
		String[] rest = sub.substring(end + 1).split("/");
		String method = exchange.getRequestMethod();
		StoredObject object = rest.length > 1 ? mObjects.get(decode(rest[1])) : null;
		if (object != null && !object.line.equals(line)) {
			object = null;
		}
		boolean operation = rest.length == 3 && rest[0].equals("objects") && rest[1].equals("operations");
		if (operation && rest[2].equals("search") && method.equals("POST")) {
			search(exchange, line, base, new JSONObject(text(exchange)).getJSONObject("selectionCriteria"));
		} else if (operation && rest[2].equals("bulkDelete") && method.equals("DELETE")) {
			JSONArray references = new JSONObject(text(exchange)).getJSONObject("bulkDelete").getJSONObject("objects")
					.getJSONArray("objectReference");
			JSONArray responses = new JSONArray();
			for (int i = 0; i < references.length(); i++) {
				String url = references.getJSONObject(i).getString("resourceURL");
				StoredObject gone = mObjects.get(decode(url.substring(url.lastIndexOf('/') + 1)));
				boolean found = gone != null && gone.line.equals(line);
				if (found) {
					mObjects.remove(gone.id);
				}
				responses.put(new JSONObject().put("resourceURL", url).put("code", found ? 200 : 404));
			}
			json(exchange, 200, new JSONObject().put("bulkResponseList", new JSONObject().put("response", responses)));
		} else if (object == null || !rest[0].equals("objects")) {
			json(exchange, 404, error("no such object"));
		} else if (rest.length == 2 && method.equals("GET")) {
			json(exchange, 200, new JSONObject().put("object", objectJson(object, base)));
		} else if (rest.length == 2 && method.equals("DELETE")) {
			mObjects.remove(object.id);
			json(exchange, 200, new JSONObject().put("resourceURL", base + "/objects/" + object.id));
		} else if (rest.length == 4 && rest[2].equals("flags") && method.equals("PUT")) {
			object.flags.add(decode(rest[3]));
			json(exchange, 200, new JSONObject().put("flagList", flagsJson(object, base)));
		} else if (rest.length == 3 && rest[2].equals("payload") && method.equals("GET") && !object.parts.isEmpty()) {
			payload(exchange, object.parts);
		} else if (rest.length == 4 && rest[2].equals("payloadParts") && method.equals("GET")
				&& rest[3].matches("\\d+") && Integer.parseInt(rest[3]) < object.parts.size()) {
			payload(exchange, object.parts.subList(Integer.parseInt(rest[3]), Integer.parseInt(rest[3]) + 1));
		} else {
			json(exchange, 405, error("not allowed"));
		}
	}

	private void search(HttpExchange exchange, String line, String base, JSONObject selection) throws Exception {
		String scope = selection.getJSONObject("searchScope").getString("resourceURL");
		String folder = scope.substring(scope.lastIndexOf('/') + 1);
		long minDate = 0;
		JSONArray criteria = selection.getJSONObject("searchCriteria").getJSONArray("criterion");
		for (int i = 0; i < criteria.length(); i++) {
			String value = criteria.getJSONObject(i).optString("value");
			if (value.startsWith("minDate=")) {
				minDate = parseUtc(value.substring("minDate=".length()));
			}
		}
		final long since = minDate;
		List<StoredObject> hits = mObjects.values().stream()
				.filter(o -> o.line.equals(line) && o.folder.equals(folder) && o.date >= since)
				.sorted(Comparator.comparingLong(o -> o.date)).collect(Collectors.toList());
		int from = selection.has("fromCursor") ? Integer.parseInt(selection.getString("fromCursor")) : 0;
		int to = Math.min(hits.size(), from + Math.max(1, selection.optInt("maxEntries", 60)));
		JSONArray objects = new JSONArray();
		for (StoredObject object : hits.subList(Math.min(from, to), to)) {
			objects.put(objectJson(object, base));
		}
		JSONObject list = new JSONObject().put("object", objects);
		if (to < hits.size()) {
			list.put("cursor", String.valueOf(to));
		}
		json(exchange, 200, new JSONObject().put("objectList", list));
	}

	/** One part alone: Base64 (message types as they are, 8bit); several: multipart, each part Base64. */
	private static void payload(HttpExchange exchange, List<Part> parts) throws Exception {
		if (parts.size() == 1) {
			Part part = parts.get(0);
			boolean message = part.contentType.toLowerCase().contains("message");
			exchange.getResponseHeaders().set("Content-Transfer-Encoding", message ? "8bit" : "base64");
			reply(exchange, 200, part.contentType, message ? part.body : Base64.getEncoder().encode(part.body));
			return;
		}
		String boundary = "part_" + newId();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Part part : parts) {
			out.write(("--" + boundary + "\r\nContent-Type: " + part.contentType
					+ "\r\nContent-Disposition: attachment; filename=" + part.fileName
					+ "\r\nContent-Transfer-Encoding: base64\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(Base64.getEncoder().encode(part.body));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		reply(exchange, 200, "multipart/related; boundary=" + boundary, out.toByteArray());
	}

	private static JSONObject objectJson(StoredObject object, String base) throws JSONException {
		String url = base + "/objects/" + object.id;
		JSONArray attributes = new JSONArray();
		for (Map.Entry<String, String> e : object.attributes.entrySet()) {
			attributes.put(new JSONObject().put("name", e.getKey()).put("value", new JSONArray().put(e.getValue())));
		}
		JSONObject json = new JSONObject().put("attributes", new JSONObject().put("attribute", attributes))
				.put("flags", flagsJson(object, base)).put("parentFolder", base + "/folders/" + object.folder)
				.put("path", url.substring(url.indexOf("/", "http://".length()))).put("resourceURL", url);
		if (!object.parts.isEmpty()) {
			JSONArray parts = new JSONArray();
			for (int i = 0; i < object.parts.size(); i++) {
				parts.put(new JSONObject().put("contentType", object.parts.get(i).contentType)
						.put("size", object.parts.get(i).body.length).put("href", url + "/payloadParts/" + i));
			}
			json.put("payloadURL", url + "/payload").put("payloadPart", parts);
		}
		return json;
	}

	private static JSONObject flagsJson(StoredObject object, String base) throws JSONException {
		return new JSONObject().put("flag", new JSONArray(object.flags)).put("resourceURL", base + "/objects/" + object.id + "/flags");
	}
}
