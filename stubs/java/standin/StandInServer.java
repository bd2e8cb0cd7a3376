/*
 * Stand-in for the platform server, the game server and Facebook's Graph API: one small JDK-only
 * HTTP server on 127.0.0.1, not the real services. It keeps accounts, tokens, bindings and orders
 * in memory, checks every sign, and answers from what it holds. Graph users come from
 * standin/facebook-users.json.
 *
 * Run on its own: java -cp target/classes standin.StandInServer [port appId appKey gameId gameKey]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
	public static final int PORT = 18080;
	public static final String CHANNEL = "haiwai";

	private final int port;
	private final String appId;
	private final String appKey;
	private final String gameId;
	private final String gameKey;
	private HttpServer http;

	private final Map<String, Map<String, Object>> accounts = new HashMap<>();
	private final Map<String, String> deviceAccounts = new HashMap<>();
	private final Map<String, String> thirdAccounts = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Map<String, String>> orders = new HashMap<>();
	private final Map<String, String> gameOrders = new HashMap<>();
	private final Map<String, Map<String, Object>> facebookUsers = new LinkedHashMap<>();
	private int sequence = 100000;

	public StandInServer(int port, String appId, String appKey, String gameId, String gameKey) {
		this.port = port;
		this.appId = appId;
		this.appKey = appKey;
		this.gameId = gameId;
		this.gameKey = gameKey;
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/facebook-users.json")) {
			Map<String, Object> data = Json.object(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (Object user : (List<?>) data.get("users")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> fields = (Map<String, Object>) user;
				facebookUsers.put((String) fields.get("id"), fields);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = args.length == 5
				? new StandInServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4])
				: new StandInServer(PORT, "20001", "app-key-20001", "1001", "game-key-1001");
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + server.port);
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			String answer;
			int status = 200;
			try {
				String path = exchange.getRequestURI().getRawPath();
				Map<String, String> raw = rawQuery(exchange.getRequestURI().getRawQuery());
				Map<String, String> q = new HashMap<>();
				raw.forEach((k, v) -> q.put(k, decode(v)));
				synchronized (this) {
					if (path.startsWith("/api/v1/")) {
						answer = platform(path.substring(8), raw, q);
					} else if (path.startsWith("/game/")) {
						answer = game(path.substring(6), q);
					} else if (path.startsWith("/graph/")) {
						// No access token is read, where the Graph API refuses a call made without
						// one.
						answer = graph(path.substring(7), q);
						status = answer.startsWith("{\"error\"") ? 404 : 200;
					} else {
						answer = "{\"error\":\"no route\"}";
						status = 404;
					}
				}
			} catch (RuntimeException e) {
				answer = Json.write(status(0, "bad request: " + e));
			}
			reply(exchange, status, answer);
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------------------------------------------------------- platform: /api/v1/*.ashx

	private String platform(String route, Map<String, String> raw, Map<String, String> q) {
		if (!appId.equals(q.get("appid")) || raw.get("data") == null
				|| !md5(appKey + appId + raw.get("data")).equals(q.get("sign"))) {
			return Json.write(status(0, "bad sign"));
		}
		Map<String, Object> data = Json.object(q.get("data"));
		String token = (String) data.get("token");
		String accountId = token == null ? null : tokens.get(token);
		switch (route) {
		case "Initialize.ashx":
			return Json.write(status(1, "ok"));
		case "QuickLogin.ashx": {
			String device = (String) data.get("deviceid");
			if (device == null || device.isEmpty()) {
				return Json.write(status(0, "no device id"));
			}
			return login(deviceAccounts.computeIfAbsent(device, d -> newAccount(1)));
		}
		case "ThirdVerify.ashx": {
			String type = (String) data.get("type");
			String other = (String) data.get("other");
			if (other == null || other.isEmpty()) {
				return Json.write(status(0, "no third-party id"));
			}
			String key = type + ":" + other;
			if ("1".equals(data.get("action"))) {
				return login(thirdAccounts.computeIfAbsent(key, k -> newAccount("3".equals(type) ? 6 : 7)));
			}
			String platformId = (String) data.get("platformid");
			String owner = thirdAccounts.get(key);
			if (!accounts.containsKey(platformId)) {
				return Json.write(status(0, "unknown account"));
			}
			if (owner != null && !owner.equals(platformId)) {
				return Json.write(status(0, "already bound to another account"));
			}
			thirdAccounts.put(key, platformId);
			accounts.get(platformId).put("isbind", 1);
			return login(platformId);
		}
		case "Logout.ashx":
			if (accountId == null) {
				return Json.write(status(0, "unknown or ended token"));
			}
			tokens.remove(token);
			return Json.write(status(1, "ok"));
		case "GoogleCreateOrder.ashx": {
			if (accountId == null) {
				return Json.write(status(0, "unknown or ended token"));
			}
			String order = "P" + (++sequence);
			Map<String, String> o = new HashMap<>();
			o.put("account", accountId);
			o.put("productid", (String) data.get("productid"));
			o.put("money", String.valueOf(data.get("money")) + " " + data.get("currency"));
			o.put("self", new String(Base64.getDecoder().decode((String) data.get("self")), StandardCharsets.UTF_8));
			orders.put(order, o);
			Map<String, Object> answer = status(1, "ok");
			answer.put("order", order);
			return Json.write(answer);
		}
		case "GoogleVerifyReceipt.ashx": {
			Map<String, String> o = orders.get(data.get("order"));
			String why = accountId == null ? "unknown or ended token"
					: o == null || !accountId.equals(o.get("account")) ? "unknown order"
					: o.containsKey("verified") ? "order already verified"
					: !o.get("productid").equals(data.get("productid"))
							|| !o.get("money").equals(String.valueOf(data.get("money")) + " " + data.get("currency"))
							? "product or price differs from the order" : null;
			if (why == null) {
				Map<String, Object> purchase = Json.object((String) data.get("purchasedata"));
				if (!o.get("productid").equals(purchase.get("productId"))
						|| !o.get("self").equals(purchase.get("developerPayload"))) {
					why = "receipt does not match the order";
				}
			}
			if (why != null) {
				return Json.write(status(0, why));
			}
			o.put("verified", "1");
			Map<String, Object> answer = status(1, "ok");
			answer.put("order", data.get("order"));
			return Json.write(answer);
		}
		default:
			return Json.write(status(0, "unknown route " + route));
		}
	}

	private String newAccount(int userType) {
		String id = String.valueOf(++sequence);
		Map<String, Object> account = new LinkedHashMap<>();
		account.put("accountid", id);
		account.put("email", "");
		account.put("isbind", userType == 1 ? 0 : 1);
		account.put("isbindemail", 0);
		account.put("mobile", "");
		account.put("nickname", "player" + id);
		account.put("realaccountname", "player" + id);
		account.put("usertype", userType);
		accounts.put(id, account);
		return id;
	}

	/** A new token for the account, with the account's fields. */
	private String login(String accountId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, accountId);
		Map<String, Object> answer = status(1, "ok");
		answer.putAll(accounts.get(accountId));
		answer.put("token", token);
		return Json.write(answer);
	}

	// ---------------------------------------------------------------- game server: /game/*

	private String game(String route, Map<String, String> q) {
		String uid = "loginVerify".equals(route) ? q.get("uid") : q.get("platformid");
		String signed = q.get("channel") + q.get("appid") + q.get("gameid")
				+ ("payRequest".equals(route) ? uid + q.get("productid") : "") + gameKey;
		Map<String, Object> answer = new LinkedHashMap<>();
		if (!appId.equals(q.get("appid")) || !gameId.equals(q.get("gameid")) || !md5(signed).equals(q.get("sign"))) {
			answer.put("code", "0");
			answer.put("message", "bad sign");
		} else if (!accounts.containsKey(uid)) {
			answer.put("code", "0");
			answer.put("message", "unknown account");
		} else if ("loginVerify".equals(route)) {
			String loginTime = String.valueOf(System.currentTimeMillis() / 1000);
			answer.put("code", "1");
			answer.put("logintime", loginTime);
			answer.put("sign", md5(uid + loginTime + gameKey));
		} else {
			String order = "G" + (++sequence);
			gameOrders.put(order, new String(Base64.getDecoder().decode(q.get("cpinfo")), StandardCharsets.UTF_8));
			answer.put("code", "1");
			answer.put("order", order);
		}
		return Json.write(answer);
	}

	// ---------------------------------------------------------------- Graph: /graph/{user}[/edge]

	private String graph(String path, Map<String, String> q) {
		String[] parts = path.split("/");
		// The id "me" is not resolved; only ids from facebook-users.json are known, where the
		// Graph API maps me to the token's user.
		Map<String, Object> user = facebookUsers.get(parts[0]);
		if (user == null) {
			return "{\"error\":{\"message\":\"unknown user " + parts[0] + "\"}}";
		}
		String fields = q.getOrDefault("fields", "id,name");
		if (parts.length == 1) {
			return Json.write(fields(user, fields));
		}
		List<Map<String, Object>> friends = new ArrayList<>();
		for (Object id : (List<?>) user.get("friends")) {
			Map<String, Object> friend = facebookUsers.get(id);
			if ("taggable_friends".equals(parts[1]) || Boolean.TRUE.equals(friend.get("app_user"))) {
				friends.add(friend);
			}
		}
		int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		List<Object> page = new ArrayList<>();
		for (int i = offset; i < Math.min(offset + limit, friends.size()); i++) {
			page.add(fields(friends.get(i), fields));
		}
		// Pages by offset, with next and previous links alone, where the Graph API's paging for
		// these edges also carries cursors.
		String base = "http://127.0.0.1:" + port + "/graph/" + path + "?fields=" + encode(fields) + "&limit=" + limit + "&offset=";
		Map<String, Object> paging = new LinkedHashMap<>();
		if (offset + limit < friends.size()) {
			paging.put("next", base + (offset + limit));
		}
		if (offset > 0) {
			paging.put("previous", base + Math.max(0, offset - limit));
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("data", page);
		answer.put("paging", paging);
		return Json.write(answer);
	}

	/** The asked fields of a user; picture.height(h).width(w) gives a picture of that size. */
	private Map<String, Object> fields(Map<String, Object> user, String fields) {
		Map<String, Object> out = new LinkedHashMap<>();
		// Fields the user lacks, and friends, are left out silently, where the Graph API answers a
		// nonexisting field with an error.
		for (String field : fields.split(",")) {
			if (field.startsWith("picture")) {
				String height = field.replaceAll(".*height\\((\\d+)\\).*", "$1");
				String width = field.replaceAll(".*width\\((\\d+)\\).*", "$1");
				Map<String, Object> picture = new LinkedHashMap<>();
				picture.put("height", Integer.parseInt(height.equals(field) ? "50" : height));
				picture.put("width", Integer.parseInt(width.equals(field) ? "50" : width));
				picture.put("url", "http://127.0.0.1:" + port + "/graph/" + user.get("id") + "/picture");
				out.put("picture", Map.of("data", picture));
			} else if (user.containsKey(field) && !"friends".equals(field)) {
				out.put(field, user.get(field));
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> status(int code, String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", code);
		answer.put("message", message);
		return answer;
	}

	private static Map<String, String> rawQuery(String query) {
		Map<String, String> raw = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				raw.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return raw;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Just enough JSON for the requests and the data file: objects, arrays, strings, numbers, booleans. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		@SuppressWarnings("unchecked")
		static Map<String, Object> object(String text) {
			return (Map<String, Object>) new Json(text).value();
		}

		private Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				while (skip() != '}') {
					String key = (String) value();
					skip();
					i++; // ':'
					map.put(key, value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				while (skip() != ']') {
					list.add(value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
					}
					out.append(ch);
				}
				i++;
				return out.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
					: word.equals("null") ? null : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
		}

		private char skip() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		static String write(Object v) {
			if (v instanceof Map) {
				StringBuilder out = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return out.append('}').toString();
			}
			if (v instanceof List) {
				StringBuilder out = new StringBuilder("[");
				for (Object item : (List<?>) v) {
					out.append(out.length() > 1 ? "," : "").append(write(item));
				}
				return out.append(']').toString();
			}
			if (v instanceof String) {
				StringBuilder out = new StringBuilder("\"");
				for (char c : ((String) v).toCharArray()) {
					out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return out.append('"').toString();
			}
			return String.valueOf(v);
		}
	}
}
