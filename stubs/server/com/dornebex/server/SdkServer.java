/* Stand-in for the channel SDK's server, which can't be had here: guest login, role reports and
 * pay_ini on the JDK's HTTP server. Every reply is JSON {"ret": int, "msg": string}, computed from
 * the request. Run alone with `java SdkServer.java [port]`; the tests and the start run it in-process. */
package com.dornebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SdkServer {
	/** The port the app's manifest names (meta-data sdk_server_url). */
	public static final int PORT = 18321;
	private static HttpServer server;

	/** uid of each account that has logged in → its latest role report (empty until one comes). */
	private static final Map<String, Map<String, String>> roles = new ConcurrentHashMap<>();
	private static final AtomicLong orders = new AtomicLong();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("SDK server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/login.php", exchange -> reply(exchange, () -> login(form(exchange))));
		server.createContext("/api/role.php", exchange -> reply(exchange, () -> role(form(exchange))));
		server.createContext("/api/pay_ini.php", exchange -> reply(exchange, () -> payIni(form(exchange))));
		server.start();
	}

	/** The latest role that account uid reported, or null. */
	public static Map<String, String> role(String uid) {
		return roles.get(uid);
	}

	static String login(Map<String, String> form) {
		String device = form.getOrDefault("imei", "");
		if (device.isEmpty()) {
			return json(1, "no device id");
		}
		String uid = String.valueOf(Long.parseLong(md5(device).substring(0, 8), 16));
		roles.putIfAbsent(uid, new HashMap<>());
		long time = System.currentTimeMillis() / 1000;
		return json(0, "{\"uid\":\"" + uid + "\",\"uname\":\"guest" + uid + "\",\"time\":\"" + time
				+ "\",\"token\":\"" + md5(uid + ":" + time) + "\"}");
	}

	static String role(Map<String, String> form) {
		String uid = form.get("uid");
		if (uid == null || !roles.containsKey(uid)) {
			return json(2, "unknown uid");
		}
		roles.put(uid, form);
		return json(0, "ok");
	}

	// pay_param: Base64 of the URL-encoded text "uid,gameId,channelId,uname,role_id,role_name,
	// role_level,server_id,server_name,game_no,pay_money,product_name,ext,imei"; sign: its MD5.
	static String payIni(Map<String, String> form) {
		String encoded;
		try {
			encoded = new String(Base64.getDecoder().decode(form.getOrDefault("pay_param", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return json(3, "bad pay_param");
		}
		if (!md5(encoded).equals(form.get("sign"))) {
			return json(3, "bad sign");
		}
		String[] fields = URLDecoder.decode(encoded, StandardCharsets.UTF_8).split(",", -1);
		if (fields.length != 14) {
			return json(3, "bad pay_param");
		}
		if (!roles.containsKey(fields[0])) {
			return json(2, "unknown uid");
		}
		try {
			if (new BigDecimal(fields[10]).signum() <= 0) {
				return json(4, "bad pay_money");
			}
		} catch (NumberFormatException e) {
			return json(4, "bad pay_money");
		}
		String order = fields[1] + fields[2] + System.currentTimeMillis() + orders.incrementAndGet();
		return json(0, "{\"pay_mode\":\"channel" + fields[2] + "\",\"order_num\":\"" + order + "\"}");
	}

	interface Handler {
		String handle() throws IOException;
	}

	private static void reply(HttpExchange exchange, Handler handler) throws IOException {
		byte[] body = handler.handle().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(bytes);
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String json(int ret, String msg) {
		return "{\"ret\":" + ret + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
