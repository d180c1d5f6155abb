/*
 * Stand-in for the outside JWT REST service, which can't be had here. It is not that service:
 * it keeps its tokens in memory and shares no key with any realm. JDK only, listening on
 * localhost:
 *   java stubs/JwtServiceStub.java <port> <users file>
 * The users file holds a user a line, user=password|dn|dn..., the DNs being the applications
 * granted to that user.
 *   POST /jwt/generar            form username, password: 200 with the token as body and as
 *                                the jwtAPSCT cookie, else 401
 *   GET  /jwt/validar            cookie jwtAPSCT: 200 {"usuario", "passwordCifrado"}, else 401
 *   GET  /jwt/validarAccesoApp   ?usuario=...&app=...: {"resultado": "true"|"false"}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class JwtServiceStub {

	private static final String COOKIE = "jwtAPSCT";
	private static final Properties USERS = new Properties();
	// token -> {user, password}
	private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[1])) {
			USERS.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/jwt/generar", JwtServiceStub::generar);
		server.createContext("/jwt/validar", JwtServiceStub::validar);
		server.createContext("/jwt/validarAccesoApp", JwtServiceStub::validarAccesoApp);
		server.start();
		System.out.println("JwtServiceStub escuchando en http://localhost:" + args[0] + "/jwt/");
	}

	private static void generar(HttpExchange ex) throws java.io.IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String user = form.get("username");
		String password = form.get("password");
		String[] entry = user == null ? null : entryOf(user);
		if (!"POST".equals(ex.getRequestMethod()) || entry == null || !entry[0].equals(password)) {
			send(ex, 401, "");
			return;
		}
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		TOKENS.put(token, new String[] { user, password });
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
		send(ex, 200, token);
	}

	private static void validar(HttpExchange ex) throws java.io.IOException {
		String[] owner = null;
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? Arrays.<String>asList() : headers) {
			for (String part : header.split("[;,]")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE)) {
					owner = TOKENS.get(pair[1].replace("\"", ""));
				}
			}
		}
		if (owner == null) {
			send(ex, 401, "");
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "application/json");
		send(ex, 200, "{\"usuario\": " + json(owner[0]) + ", \"passwordCifrado\": " + json(owner[1]) + "}");
	}

	private static void validarAccesoApp(HttpExchange ex) throws java.io.IOException {
		Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
		String user = query.get("usuario");
		String[] entry = user == null ? null : entryOf(user);
		boolean granted = entry != null && query.get("app") != null
				&& Arrays.asList(entry).subList(1, entry.length).contains(query.get("app"));
		ex.getResponseHeaders().add("Content-Type", "application/json");
		send(ex, 200, "{\"resultado\": \"" + granted + "\"}");
	}

	/** password, dn, dn... of a user, or null when the file does not name it. */
	private static String[] entryOf(String user) {
		String line = USERS.getProperty(user);
		return line == null ? null : line.split("\\|", -1);
	}

	/** Form or query fields, each value URL-decoded once. */
	private static Map<String, String> parse(String encoded) throws java.io.IOException {
		Map<String, String> fields = new HashMap<>();
		for (String part : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] pair = part.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		return fields;
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
