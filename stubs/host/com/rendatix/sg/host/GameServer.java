// Stand-in for the game's web server: a plain HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) that answers what SDKServer asks. It gives each new sign-in token an id
// and a fresh session, refuses a charge unless paid() marks its data, and serves the files of a
// folder (with Range unless ranges is cleared) for pages and downloads. start() points the setting game.hubSite at it.
package com.rendatix.sg.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
	private final HttpServer server;
	private final File folder;
	private final Map<String, String> ids = new ConcurrentHashMap<String, String>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	public boolean ranges = true;

	private GameServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gps/validate_session_id.php", e -> signIn(e, "gid", param(e, "sid")));
		server.createContext("/fb/verify_token.php", e -> signIn(e, "id", e.getRequestURI().getRawQuery()));
		server.createContext("/pay_callback_gps.php", this::charge);
		server.createContext("/", this::file);
		server.start();
	}

	public static GameServer start(File folder) throws IOException {
		GameServer gameServer = new GameServer(folder);
		System.setProperty("game.hubSite", gameServer.url());
		return gameServer;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void paid(String data) {
		paid.add(data);
	}

	public void stop() {
		server.stop(0);
	}

	private static String param(HttpExchange e, String name) {
		String query = e.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private void signIn(HttpExchange e, String idKey, String token) throws IOException {
		if (token == null || token.isEmpty()) {
			send(e, 200, "{\"error_code\":1,\"error\":\"no token\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String id = ids.computeIfAbsent(token, t -> String.valueOf(10001 + ids.size()));
		String body = "{\"error_code\":0,\"" + idKey + "\":\"" + id + "\",\"session\":\"" + UUID.randomUUID() + "\"}";
		send(e, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void charge(HttpExchange e) throws IOException {
		boolean ok = paid.contains(param(e, "data")) && !param(e, "signature").isEmpty();
		send(e, 200, (ok ? "{\"error_code\":0}" : "{\"error_code\":2,\"error_msg\":\"unpaid\"}")
				.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange e) throws IOException {
		File file = new File(folder, e.getRequestURI().getPath());
		if (!file.isFile()) {
			send(e, 404, new byte[0]);
			return;
		}
		long length = file.length();
		long from = 0;
		String range = ranges ? e.getRequestHeaders().getFirst("Range") : null;
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
			if (from >= length) {
				e.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(e, 416, new byte[0]);
				return;
			}
			e.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		byte[] body = new byte[(int) (length - from)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			in.readFully(body);
		}
		send(e, range != null ? 206 : 200, body);
	}

	private static void send(HttpExchange e, int code, byte[] body) throws IOException {
		e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}
}
