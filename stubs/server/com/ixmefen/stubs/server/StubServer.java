// Server replacement (stand-in) for the app's own servers, used by the tests and the start command.
// One server on 127.0.0.1 answers every host the app calls (www.ixmefen.com, i-<k1>.vcimg.com,
// download.example's apk on http port 80; secure.ixmefen.com, download.vendor.example and
// download.example's version file on https port 443), routed by the Host header and path. The
// names resolve here through -Djdk.net.hosts.file=stubs/hosts; data comes from stubs/data (system
// property stubs.data); the https key from the PKCS12 keystore in stubs.keystore /
// stubs.keystore.password.
package com.ixmefen.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one loopback HTTP server on port 80, plus HTTPS on 443 when a PKCS12 keystore property is
 * set, both passing every request to handle, at most once per JVM. handle reads the method, the
 * host without its port, the path, the query and form pairs (the first value of a key wins), the
 * cookies and If-Modified-Since into a Req. It then calls route under the lock on the shared data,
 * so setVersion never changes the data while a reply is being built. A copy of this class in
 * another class loader finds the running server through a system property and forwards setVersion
 * to it by reflection.
 */
public class StubServer implements HttpHandler {
	/** System property holding the running server, so a copy of this class in another class loader (a test sandbox) reuses it. */
	private static final String RUNNING = "com.ixmefen.stubs.server.running";
	private static final Pattern IMAGE_PATH = Pattern.compile("/([^/()]+)\\((\\d+)x(\\d*)\\)/(thumb|image)\\.jpg");
	private static StubServer s_instance;

	private final Data m_data;
	private final Api m_api;
	/** The server started by another class loader, when this instance only forwards to it. */
	private final Object m_peer;

	private StubServer(Data data, Object peer) {
		m_data = data;
		m_api = data == null ? null : new Api(data);
		m_peer = peer;
	}

	/** Starts the server once per JVM and returns the same instance afterwards. */
	public static synchronized StubServer start() {
		if (s_instance != null) return s_instance;
		Object running = System.getProperties().get(RUNNING);
		if (running != null) return s_instance = new StubServer(null, running);
		try {
			StubServer server = new StubServer(new Data(new File(System.getProperty("stubs.data", "stubs/data"))), null);
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			http.createContext("/", server);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			String keystore = System.getProperty("stubs.keystore");
			HttpsServer https = null;
			if (keystore != null) {
				char[] password = System.getProperty("stubs.keystore.password", "").toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keystore)) {
					ks.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				// sets up the JDK's TLS classes now: set up at the first handshake, after a test sandbox has put its
				// own security provider first, they fail (when the server is started before a test, e.g. in @BeforeClass)
				ssl.createSSLEngine();
				https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", server);
				https.setExecutor(http.getExecutor());
			}
			// started from a daemon thread, so their dispatcher threads are daemons too and never keep the JVM alive
			HttpsServer secure = https;
			Thread starter = new Thread(() -> {
				http.start();
				if (secure != null) secure.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.getProperties().put(RUNNING, server);
			return s_instance = server;
		}
		catch (Exception e) {
			throw new IllegalStateException("stub server failed to start", e);
		}
	}

	/** Starts the server and blocks, for manual runs. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server running on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	/** Publishes a new version file (new Last-Modified); the apk and its md5 stay the same. */
	public void setVersion(int code, String name) {
		if (m_peer != null) {
			try {
				m_peer.getClass().getMethod("setVersion", int.class, String.class).invoke(m_peer, code, name);
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		synchronized (m_data) {
			try {
				m_data.version.put("version_code", code).put("version_name", name);
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
			m_data.versionTime = Math.max(Data.now(), m_data.versionTime + 1);
		}
	}

	static final class Req {
		String method, host, path, rawQuery;
		boolean https;
		final Map<String, String> query = new HashMap<>(), form = new HashMap<>(), cookies = new HashMap<>();
		String ifModifiedSince;

		String q(String k) { return query.get(k); }

		String f(String k) { return form.get(k); }

		static int num(String v, int def) {
			try {
				return v == null ? def : Integer.parseInt(v.trim());
			}
			catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final List<String[]> headers = new ArrayList<>();

		static Reply of(int status) {
			Reply r = new Reply();
			r.status = status;
			return r;
		}

		static Reply json(Object o) {
			Reply r = new Reply();
			r.body = o.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply bytes(byte[] body, String type) {
			Reply r = new Reply();
			r.body = body;
			r.type = type;
			return r;
		}

		Reply header(String k, String v) {
			headers.add(new String[] { k, v });
			return this;
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}

	static void parsePairs(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!into.containsKey(k)) into.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String httpDate(long seconds) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC));
	}

	/** 304 when the request's if-modified-since is not older than the resource, else the body with Last-Modified. */
	static Reply dated(Req r, long modified, Reply body) {
		if (r.ifModifiedSince != null) {
			try {
				if (ZonedDateTime.parse(r.ifModifiedSince.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified) {
					return Reply.of(304);
				}
			}
			catch (Exception e) {
				// an unreadable date gets the whole file
			}
		}
		return body.header("Last-Modified", httpDate(modified));
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			r.path = ex.getRequestURI().getRawPath();
			r.rawQuery = ex.getRequestURI().getRawQuery();
			r.https = ex instanceof HttpsExchange;
			r.ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
			parsePairs(r.rawQuery, r.query);
			parsePairs(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.form);
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			for (String line : cookies == null ? List.<String>of() : cookies) {
				for (String c : line.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
			Reply reply;
			synchronized (m_data) {
				reply = route(r);
			}
			for (String[] h : reply.headers) ex.getResponseHeaders().add(h[0], h[1]);
			if (reply.body.length > 0) ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored) {
				// headers already sent
			}
		}
		finally {
			ex.close();
		}
	}

	private Reply route(Req r) throws Exception {
		boolean get = r.method.equals("GET");
		if (r.host.startsWith("i-") && r.host.endsWith(".vcimg.com") && !r.https && get) {
			Matcher m = IMAGE_PATH.matcher(r.path);
			String name = m.matches() ? decode(m.group(1)) : "";
			File file = new File(m_data.dir, "images/" + name + ".png");
			if (!name.matches("[A-Za-z0-9_-]+") || !file.isFile()) return Reply.of(404);
			return Reply.bytes(Files.readAllBytes(file.toPath()), "image/png");
		}
		switch (r.host) {
			case "www.ixmefen.com":
				return r.https ? Reply.of(404) : m_api.www(r);
			case "secure.ixmefen.com":
				return r.https ? m_api.secure(r) : Reply.of(404);
			case "download.vendor.example":
				if (r.https && get && r.path.equals("/emulebase/ApiUrls.conf")) {
					return dated(r, m_data.startTime, Reply.bytes(m_data.apiUrls, "application/octet-stream"));
				}
				return Reply.of(404);
			case "download.example":
				if (r.https && get && r.path.equals("/emulebase/androidupdate.conf")) {
					return dated(r, m_data.versionTime, Reply.json(m_data.versionInfo()));
				}
				if (!r.https && get && r.path.equals("/emulebase/" + m_data.version.getString("apk"))) {
					return Reply.bytes(m_data.apk, "application/vnd.android.package-archive");
				}
				return Reply.of(404);
			default:
				return Reply.of(404);
		}
	}
}
