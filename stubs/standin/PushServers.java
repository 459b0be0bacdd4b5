/*
 * Stand-in for the game's two push servers, which can't be had here: the registrar
 * (/PushScripts/psregistrar.php, called by PSInit) and the push-message server
 * (/PushScripts/psgetdata.php, polled by PSService). It listens on 127.0.0.1 and points the
 * JVM's standard proxy settings (http.proxyHost, http.proxyPort) at itself, so the plug-in's
 * own URLs reach it unchanged. Each request's hash is checked as the plug-in makes it (MD5 hex
 * of the fields followed by the secret); a bad hash is answered 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PushServers {
	/** One map a registration: packagename, psuid, date, timeoffset. */
	public final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<>();
	/** The psaid of each poll, answered or refused, in order. */
	public final BlockingQueue<String> polls = new LinkedBlockingQueue<>();
	private final Map<String, List<String>> queued = new HashMap<>();
	private final String secretKey;
	private final HttpServer server;

	public PushServers(String secretKey) throws IOException {
		this.secretKey = secretKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/PushScripts/psregistrar.php", this::register);
		server.createContext("/PushScripts/psgetdata.php", this::getData);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Queues a push for the device psaid, in the wire format pushid;package;muid;title;text;url;version;flag;icon,
	 *  each text field followed by the one character the plug-in strips. */
	public synchronized void queue(String psaid, int pushid, String gamepackage, String muid, String title,
			String text, String url, String version, String flag, String icon) {
		String line = pushid + ";" + gamepackage + " ;" + muid + " ;" + title + " ;" + text + " ;" + url + " ;"
				+ version + " ;" + flag + ";" + icon + " ";
		queued.computeIfAbsent(psaid, k -> new ArrayList<>()).add(line);
	}

	private void register(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		if (!signed(q, q.get("packagename"), q.get("psuid"), q.get("date"), q.get("timeoffset"))) {
			answer(exchange, 403, "bad hash");
			return;
		}
		q.remove("hash");
		registrations.add(q);
		answer(exchange, 200, "OK");
	}

	private void getData(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		String psaid = q.get("psaid");
		polls.add(psaid);
		if (!signed(q, psaid)) {
			answer(exchange, 403, "bad hash");
			return;
		}
		List<String> lines;
		synchronized (this) {
			lines = queued.remove(psaid);
		}
		answer(exchange, 200, lines == null ? "" : String.join("\n", lines) + "\n");
	}

	private boolean signed(Map<String, String> q, String... fields) {
		StringBuilder signedText = new StringBuilder();
		for (String field : fields)
			signedText.append(field);
		return md5Hex(signedText + secretKey).equals(q.get("hash"));
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
