/*
 * Stand-in for the app's servers (api.example, accounts.vendor.example, my.*.example,
 * queue.example:3000, static.*.example) and for Twitter's API (OAuth 1.0a and status updates, at
 * api.twitter.example): one JDK HTTP and HTTPS server on 127.0.0.1 that serves the files under
 * stubs/data and takes the POSTs the app sends, keeping what they store in memory for as long as
 * the server runs. The names reach it through stubs/hosts, the certificate through
 * stubs/truststore.p12, twitter4j through twitter4j.properties (see the README). While the system
 * property stubs.server.down is true, it closes each request unanswered, as a server that can't
 * be reached.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET serves stubs/data/&lt;path&gt; whatever the host (HEAD: its size); POST /api/register,
 * /api/login, /api/payment, /api/reactivate and /share answer with a JSON object, an "error" key
 * when refused; /oauth/ and /1.1/ are Twitter's (see twitter). Every port takes every path: 80 and
 * 3000 over http, 443 over https.
 */
public class StubServer {

	private static final String DIRECTORY = "stubs";
	private static final char[] PASSWORD = "stubserver".toCharArray();
	private static final int[] HTTP_PORTS = {80, 3000};
	private static final int HTTPS_PORT = 443;

	/**
	 * Records stored by the POSTs, by kind: "emails", "accounts", "payments", "shares", "tweets"
	 * (and Twitter's "request tokens" and "access tokens").
	 */
	private static final Map<String, List<Map<String, Object>>> mRecords = new HashMap<>();
	private static boolean mStarted;

	/**
	 * Starts the server and keeps it running (its threads are not daemons).
	 */
	public static void main(String[] pArgs) throws Exception {
		start();
		System.out.println("Stub server listening on 127.0.0.1, http ports 80 and 3000, https port 443");
	}

	/**
	 * Binds the ports and returns once they listen. Later calls do nothing. A copy of this class
	 * in another class loader (each Robolectric sandbox loads its own) hands the call to the copy
	 * in the system class loader, so one server runs per JVM.
	 */
	public static synchronized void start() throws Exception {
		Class<?> shared = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		if (shared != StubServer.class) {
			shared.getMethod("start").invoke(null);
			return;
		}
		if (mStarted) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIRECTORY, "server.p12"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		serve(https);
		for (int port : HTTP_PORTS) {
			serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		}
		mStarted = true;
	}

	/**
	 * The records of one kind stored so far, oldest first (a live list), from the server that
	 * start() runs.
	 */
	public static List<Map<String, Object>> records(String pKind) throws Exception {
		Class<?> shared = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		if (shared != StubServer.class) {
			return (List<Map<String, Object>>) shared.getMethod("records", String.class).invoke(null, pKind);
		}
		return stored(pKind);
	}

	private static synchronized List<Map<String, Object>> stored(String pKind) {
		return mRecords.computeIfAbsent(pKind, k -> new ArrayList<>());
	}

	private static void serve(HttpServer pServer) {
		pServer.createContext("/", StubServer::file);
		pServer.createContext("/api/", StubServer::post);
		pServer.createContext("/share", StubServer::post);
		pServer.createContext("/oauth/", StubServer::twitter);
		pServer.createContext("/1.1/", StubServer::twitter);
		pServer.setExecutor(Executors.newCachedThreadPool());
		pServer.start();
	}

	private static void file(HttpExchange pExchange) throws IOException {
		if (down(pExchange)) {
			return;
		}
		String path = pExchange.getRequestURI().getPath();
		File file = new File(DIRECTORY + "/data" + path);
		if (!file.isFile()) {
			pExchange.sendResponseHeaders(404, -1);
			pExchange.close();
			return;
		}
		if (pExchange.getRequestMethod().equals("HEAD")) {
			// The size alone, as a download manager asks before it fetches.
			pExchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			pExchange.sendResponseHeaders(200, -1);
			pExchange.close();
			return;
		}
		String extension = path.substring(path.lastIndexOf('.') + 1);
		pExchange.getResponseHeaders().set("Content-Type", extension.equals("json") ? "application/json"
				: extension.equals("png") ? "image/png" : extension.equals("mp4") ? "video/mp4" : "application/xml");
		send(pExchange, Files.readAllBytes(file.toPath()));
	}

	/**
	 * Reads a JSON body, or a form body when the request says so, and answers in JSON.
	 */
	private static void post(HttpExchange pExchange) throws IOException {
		if (down(pExchange)) {
			return;
		}
		String body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = String.valueOf(pExchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, Object> request = type.startsWith("application/x-www-form-urlencoded") ? form(body, type)
				: (Map<String, Object>) new JsonReader(body).value();
		String path = pExchange.getRequestURI().getPath();
		String host = String.valueOf(pExchange.getRequestHeaders().getFirst("Host"));
		Map<String, Object> answer;
		if (path.equals("/api/register") && host.startsWith("accounts.")) {
			answer = registerAccount(request);
		} else if (path.equals("/api/register")) {
			answer = registerEmail(request);
		} else if (path.equals("/api/login")) {
			answer = login(request);
		} else if (path.equals("/api/payment")) {
			answer = registerPayment(request);
		} else if (path.equals("/api/reactivate")) {
			answer = reactivate(request);
		} else if (path.equals("/share")) {
			answer = share(request);
		} else {
			pExchange.sendResponseHeaders(404, -1);
			pExchange.close();
			return;
		}
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		send(pExchange, json(answer).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Twitter's OAuth 1.0a and status update, for one signed-in user who authorises every app
	 * (signatures are not checked; OAuth parameters come in the Authorization header or the form
	 * body): a request token for the consumer's callback; the authenticate page sends the browser
	 * to that callback with the token and a verifier; the token and its verifier give an access
	 * token; a status posted with an access token is kept in "tweets" and answered as JSON. Any
	 * other token gets 401.
	 */
	private static synchronized void twitter(HttpExchange pExchange) throws IOException {
		if (down(pExchange)) {
			return;
		}
		Map<String, Object> oauth = form(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "");
		Matcher parameter = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(pExchange.getRequestHeaders().getFirst("Authorization")));
		while (parameter.find()) {
			oauth.put(parameter.group(1), URLDecoder.decode(parameter.group(2), StandardCharsets.UTF_8));
		}
		String path = pExchange.getRequestURI().getPath();
		String query = String.valueOf(pExchange.getRequestURI().getRawQuery());
		Map<String, Object> token = find(path.startsWith("/1.1/") ? "access tokens" : "request tokens", "oauth_token",
				path.endsWith("/authenticate") ? form(query, "").get("oauth_token") : oauth.get("oauth_token"));
		String answer;
		if (path.endsWith("/request_token")) {
			token = new LinkedHashMap<>();
			token.put("oauth_token", UUID.randomUUID().toString());
			token.put("oauth_callback", oauth.get("oauth_callback"));
			token.put("oauth_verifier", UUID.randomUUID().toString());
			stored("request tokens").add(token);
			answer = String.format("oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true", token.get("oauth_token"), UUID.randomUUID());
		} else if (token == null || path.endsWith("/access_token") && !Objects.equals(token.get("oauth_verifier"), oauth.get("oauth_verifier"))) {
			pExchange.sendResponseHeaders(401, -1);
			pExchange.close();
			return;
		} else if (path.endsWith("/authenticate")) {
			pExchange.getResponseHeaders().set("Location", String.format("%s?oauth_token=%s&oauth_verifier=%s",
					token.get("oauth_callback"), token.get("oauth_token"), token.get("oauth_verifier")));
			pExchange.sendResponseHeaders(302, -1);
			pExchange.close();
			return;
		} else if (path.endsWith("/access_token")) {
			stored("request tokens").remove(token);
			token = new LinkedHashMap<>();
			token.put("oauth_token", UUID.randomUUID().toString());
			stored("access tokens").add(token);
			// Every access token gets the same fixed user id and screen name; Twitter answers with
			// the signed-in user's own id and screen name.
			answer = String.format("oauth_token=%s&oauth_token_secret=%s&user_id=1&screen_name=viewer", token.get("oauth_token"), UUID.randomUUID());
		} else {
			// Any other path with a known access token counts as a status update, under /oauth/ as
			// well as /1.1/. Twitter serves each endpoint separately and refuses duplicate or
			// over-long statuses, but this stub keeps any text, even a missing one.
			Map<String, Object> tweet = new LinkedHashMap<>();
			// Ids count up from 1 in the order tweets arrive, unlike Twitter's large generated
			// ids.
			tweet.put("id", stored("tweets").size() + 1L);
			tweet.put("text", oauth.get("status"));
			stored("tweets").add(tweet);
			// The answer holds only id and text and is sent with no Content-Type header, while
			// Twitter answers with a full JSON Tweet object.
			answer = json(tweet);
		}
		send(pExchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean down(HttpExchange pExchange) {
		boolean down = Boolean.getBoolean("stubs.server.down");
		if (down) {
			pExchange.close();
		}
		return down;
	}

	private static void send(HttpExchange pExchange, byte[] pBody) throws IOException {
		pExchange.sendResponseHeaders(200, pBody.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(pBody);
		}
	}

	/**
	 * Email sign-up: stores the address with its device, replacing an earlier sign-up of it.
	 */
	private static synchronized Map<String, Object> registerEmail(Map<String, Object> pRequest) {
		stored("emails").remove(find("emails", "email", pRequest.get("email")));
		Map<String, Object> record = pick(pRequest, "email", "device_id");
		stored("emails").add(record);
		return record;
	}

	/**
	 * Account sign-up: refused when the address has an account already.
	 */
	private static synchronized Map<String, Object> registerAccount(Map<String, Object> pRequest) {
		if (find("accounts", "email", pRequest.get("email")) != null) {
			return error(String.format("An account already exists for %s.", pRequest.get("email")));
		}
		stored("accounts").add(pick(pRequest, "email", "password", "device_id"));
		return pick(pRequest, "email", "device_id");
	}

	/**
	 * Login: answers the account's address and device when the password is the stored one.
	 */
	private static synchronized Map<String, Object> login(Map<String, Object> pRequest) {
		Map<String, Object> account = find("accounts", "email", pRequest.get("email"));
		if (account == null || !Objects.equals(account.get("password"), pRequest.get("password"))) {
			return error("Incorrect email or password.");
		}
		return pick(account, "email", "device_id");
	}

	/**
	 * Payment registration: stores the order with its device and purchase data, once per order.
	 */
	private static synchronized Map<String, Object> registerPayment(Map<String, Object> pRequest) {
		if (find("payments", "order_number", pRequest.get("order_number")) != null) {
			return error(String.format("Order %s is already registered.", pRequest.get("order_number")));
		}
		Map<String, Object> record = pick(pRequest, "device_id", "order_number", "payload");
		stored("payments").add(record);
		return record;
	}

	/**
	 * Share submission (JSON from the activity, a form from ETVSharePostTask): recorded as sent,
	 * answered with the number of shares recorded so far.
	 */
	private static synchronized Map<String, Object> share(Map<String, Object> pRequest) {
		stored("shares").add(pRequest);
		Map<String, Object> answer = new LinkedHashMap<>(pRequest);
		answer.put("shares", (long) stored("shares").size());
		return answer;
	}

	/**
	 * Answers the "answer" of the first rule in stubs/data/reactivation.json whose "when" the
	 * request meets: a "max_" key bounds the request's number of that name from above, any other
	 * key must equal the request's value. No rule met gives an empty answer.
	 */
	private static Map<String, Object> reactivate(Map<String, Object> pRequest) throws IOException {
		String text = new String(Files.readAllBytes(new File(DIRECTORY, "data/reactivation.json").toPath()), StandardCharsets.UTF_8);
		Map<String, Object> data = (Map<String, Object>) new JsonReader(text).value();
		for (Object item : (List<Object>) data.get("rules")) {
			Map<String, Object> rule = (Map<String, Object>) item;
			boolean met = true;
			for (Map.Entry<String, Object> condition : ((Map<String, Object>) rule.get("when")).entrySet()) {
				String key = condition.getKey();
				if (key.startsWith("max_")) {
					Object value = pRequest.get(key.substring(4));
					met &= value != null && ((Number) value).longValue() <= ((Number) condition.getValue()).longValue();
				} else {
					met &= Objects.equals(pRequest.get(key), condition.getValue());
				}
			}
			if (met) {
				return (Map<String, Object>) rule.get("answer");
			}
		}
		return new LinkedHashMap<>();
	}

	private static Map<String, Object> find(String pKind, String pKey, Object pValue) {
		for (Map<String, Object> record : stored(pKind)) {
			if (Objects.equals(record.get(pKey), pValue)) {
				return record;
			}
		}
		return null;
	}

	private static Map<String, Object> pick(Map<String, Object> pSource, String... pKeys) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (String key : pKeys) {
			result.put(key, pSource.get(key));
		}
		return result;
	}

	private static Map<String, Object> error(String pMessage) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("error", pMessage);
		return result;
	}

	private static Map<String, Object> form(String pBody, String pType) {
		Charset charset = Charset.forName(pType.contains("charset=") ? pType.substring(pType.indexOf("charset=") + 8) : "UTF-8");
		Map<String, Object> result = new LinkedHashMap<>();
		for (String pair : pBody.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				result.put(URLDecoder.decode(pair.substring(0, equals), charset), URLDecoder.decode(pair.substring(equals + 1), charset));
			}
		}
		return result;
	}

	/**
	 * Writes maps, lists, strings, numbers, booleans and null as JSON.
	 */
	private static String json(Object pValue) {
		StringBuilder out = new StringBuilder();
		if (pValue instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
				out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return out.length() == 0 ? "{}" : out.append('}').toString();
		}
		if (pValue instanceof List) {
			for (Object item : (List<?>) pValue) {
				out.append(out.length() == 0 ? "[" : ",").append(json(item));
			}
			return out.length() == 0 ? "[]" : out.append(']').toString();
		}
		if (!(pValue instanceof String)) {
			return String.valueOf(pValue);
		}
		out.append('"');
		for (char c : ((String) pValue).toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/**
	 * Reads JSON into maps, lists, strings, Long or Double numbers, booleans and null.
	 */
	private static class JsonReader {
		private final String mText;
		private int mPosition;

		JsonReader(String pText) {
			mText = pText;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				mPosition++;
				while (next() != '}') {
					if (mText.charAt(mPosition) == ',') {
						mPosition++;
					}
					String key = (String) value();
					next();
					mPosition++;
					map.put(key, value());
				}
				mPosition++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				mPosition++;
				while (next() != ']') {
					if (mText.charAt(mPosition) == ',') {
						mPosition++;
					}
					list.add(value());
				}
				mPosition++;
				return list;
			}
			if (c == '"') {
				StringBuilder string = new StringBuilder();
				for (mPosition++; mText.charAt(mPosition) != '"'; mPosition++) {
					char d = mText.charAt(mPosition);
					if (d == '\\') {
						d = mText.charAt(++mPosition);
						if (d == 'u') {
							d = (char) Integer.parseInt(mText.substring(mPosition + 1, mPosition + 5), 16);
							mPosition += 4;
						} else {
							d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
						}
					}
					string.append(d);
				}
				mPosition++;
				return string.toString();
			}
			int start = mPosition;
			while (mPosition < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPosition)) < 0) {
				mPosition++;
			}
			String word = mText.substring(start, mPosition);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		/** Skips white space and returns the character there. */
		private char next() {
			while (Character.isWhitespace(mText.charAt(mPosition))) {
				mPosition++;
			}
			return mText.charAt(mPosition);
		}
	}
}
