// Stand-in for the program's own server (accounts, cloud disk, friends, forum, notes, messages, writing, game centre, start-up data, translation): in memory, on com.sun.net.httpserver.
package com.fenrora.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramServer implements HttpHandler {

	private static boolean started;

	/** Starts the server once per JVM on the port of the URL in the system property fenrora.server. */
	public static synchronized void ensure() {
		if (started) {
			return;
		}
		String base = System.getProperty("fenrora.server");
		if (base == null || base.isEmpty()) {
			base = "http://127.0.0.1:28080/";
			System.setProperty("fenrora.server", base);
		}
		URI uri = URI.create(base);
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		} catch (BindException inUse) {
			if (System.getProperties().containsKey(LIVE)) {
				// another class loader of this JVM already serves this port
				started = true;
				return;
			}
			// another program holds the port: serve on a free one and point the property at it
			try {
				http = HttpServer.create(new InetSocketAddress(uri.getHost(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException("program server: " + e, e);
			}
			base = "http://" + uri.getHost() + ":" + http.getAddress().getPort() + "/";
			System.setProperty("fenrora.server", base);
		} catch (IOException e) {
			throw new IllegalStateException("program server: " + e, e);
		}
		ProgramServer server = new ProgramServer(base.endsWith("/") ? base : base + "/");
		try {
			http.createContext("/", server);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "program-server");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes its daemon flag from the thread that starts it: a daemon, so it never keeps the JVM up
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.getProperties().put(LIVE, server);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		started = true;
	}

	private static final String LIVE = "fenrora.server.live";

	/** For tests: the server publishes a newer release (version, forced) that its update check then offers. */
	public static void publishRelease(String version, boolean forced) throws Exception {
		ensure();
		Object live = System.getProperties().get(LIVE);
		live.getClass().getMethod("release", String.class, boolean.class).invoke(live, version, forced);
	}

	public void release(String version, boolean forced) throws JSONException {
		synchronized (store) {
			store.publishRelease(version, forced);
		}
	}

	final String base;
	final ProgramStore store;

	ProgramServer(String base) {
		this.base = base;
		this.store = new ProgramStore(base);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req req = new Req(ex);
			synchronized (store) {
				req.uid = store.userOf(req.header("Authorization"));
				res = store.route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.error(500, "server error: " + e);
		}
		if (res == null) {
			res = Res.error(404, "not found");
		}
		if (Boolean.getBoolean("fenrora.server.log")) {
			System.out.println("program server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.code);
		}
		Headers h = ex.getResponseHeaders();
		if (res.type != null) {
			h.set("Content-Type", res.type);
		}
		if (res.code == 204 || res.code == 304 || res.body == null) {
			ex.sendResponseHeaders(res.code, -1);
		} else {
			ex.sendResponseHeaders(res.code, res.body.length);
			OutputStream os = ex.getResponseBody();
			os.write(res.body);
			os.close();
		}
		ex.close();
	}

	/** One request: method, path below the base, query, headers and body. */
	static final class Req {
		final String method;
		final String path;
		final String[] seg;
		final Map<String, String> query = new HashMap<>();
		final Headers headers;
		final byte[] body;
		final String contentType;
		Integer uid;
		private JSONObject json;
		private Map<String, String> form;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			URI uri = ex.getRequestURI();
			String p = uri.getRawPath() == null ? "" : uri.getRawPath();
			p = decode(p).trim();
			while (p.startsWith("/")) {
				p = p.substring(1);
			}
			while (p.endsWith("/")) {
				p = p.substring(0, p.length() - 1);
			}
			path = p;
			seg = p.isEmpty() ? new String[0] : p.split("/");
			parseQuery(uri.getRawQuery(), query);
			headers = ex.getRequestHeaders();
			body = readAll(ex.getRequestBody());
			String ct = headers.getFirst("Content-Type");
			contentType = ct == null ? "" : ct.toLowerCase();
		}

		String header(String name) {
			return headers.getFirst(name);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JSONObject json() {
			if (json == null) {
				json = new JSONObject();
				String t = text().trim();
				if (t.startsWith("{")) {
					try {
						json = new JSONObject(t);
					} catch (JSONException e) {
						json = new JSONObject();
					}
				} else if (!t.isEmpty() && !contentType.startsWith("multipart/") && t.indexOf('=') > 0) {
					try {
						for (Map.Entry<String, String> e : form().entrySet()) {
							json.put(e.getKey(), e.getValue());
						}
					} catch (JSONException ignored) {
					}
				}
			}
			return json;
		}

		Map<String, String> form() {
			if (form == null) {
				form = new HashMap<>();
				parseQuery(text(), form);
			}
			return form;
		}

		String param(String name) {
			JSONObject j = json();
			if (j.has(name) && !j.isNull(name)) {
				return j.optString(name);
			}
			return query.get(name);
		}

		int page() {
			try {
				return Math.max(1, Integer.parseInt(query.getOrDefault("p", "1")));
			} catch (NumberFormatException e) {
				return 1;
			}
		}

		int pageSize(int def) {
			try {
				String s = query.containsKey("psize") ? query.get("psize") : query.get("size");
				return s == null ? def : Math.max(1, Integer.parseInt(s));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Matches "METHOD a/b/*" (a star matches one segment, ** the rest); fills args. */
		final List<String> args = new ArrayList<>();

		boolean is(String methods, String pattern) {
			if (!("|" + methods + "|").contains("|" + method + "|")) {
				return false;
			}
			String[] ps = pattern.split("/");
			args.clear();
			for (int i = 0; i < ps.length; i++) {
				if ("**".equals(ps[i])) {
					StringBuilder rest = new StringBuilder();
					for (int j = i; j < seg.length; j++) {
						rest.append(j > i ? "/" : "").append(seg[j]);
					}
					args.add(rest.toString());
					return true;
				}
				if (i >= seg.length) {
					return false;
				}
				if ("*".equals(ps[i])) {
					args.add(seg[i]);
				} else if (!ps[i].equals(seg[i])) {
					return false;
				}
			}
			return ps.length == seg.length;
		}

		String arg(int i) {
			return args.get(i);
		}

		int intArg(int i) {
			try {
				return Integer.parseInt(args.get(i).trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	/** One answer. */
	static final class Res {
		int code;
		byte[] body;
		String type;

		static Res of(int code, byte[] body, String type) {
			Res r = new Res();
			r.code = code;
			r.body = body;
			r.type = type;
			return r;
		}

		static Res json(Object value) {
			return json(200, value);
		}

		static Res json(int code, Object value) {
			return of(code, String.valueOf(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}

		static Res status(int code) {
			return of(code, null, null);
		}

		static Res error(int code, String message) {
			JSONObject o = new JSONObject();
			try {
				o.put("message", message);
				o.put("success", false);
			} catch (JSONException ignored) {
			}
			return json(code, o);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				into.put(k, v);
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A part of a multipart/form-data body. */
	static final class Part {
		String name;
		String filename;
		String type;
		byte[] data;
	}

	static List<Part> multipart(Req req) {
		List<Part> parts = new ArrayList<>();
		String ct = req.header("Content-Type");
		int bi = ct == null ? -1 : ct.toLowerCase().indexOf("boundary=");
		if (bi < 0) {
			return parts;
		}
		String boundary = ct.substring(bi + 9).trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = req.body;
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) {
				break;
			}
			int next = indexOf(b, delim, headEnd + 4);
			int end = next < 0 ? b.length : next;
			if (end >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n') {
				end -= 2;
			}
			Part part = new Part();
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			for (String line : head.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					part.name = attr(line, "name");
					part.filename = attr(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.type = line.substring(13).trim();
				}
			}
			part.data = java.util.Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, end));
			parts.add(part);
			pos = next;
		}
		return parts;
	}

	private static String attr(String line, String name) {
		int i = line.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = line.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + name.length() + 3;
		int e = line.indexOf('"', s);
		return e < 0 ? line.substring(s) : line.substring(s, e);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The first entry of a zip, for uploads sent with compressed=true. */
	static byte[] unzipFirst(byte[] zip) {
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				if (!e.isDirectory()) {
					return readAll(zin);
				}
			}
		} catch (IOException ignored) {
		}
		return zip;
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static <T> List<T> reversed(List<T> list) {
		List<T> r = new ArrayList<>(list);
		Collections.reverse(r);
		return r;
	}

	static Set<String> split(String s) {
		Set<String> out = new HashSet<>();
		if (s != null) {
			for (String p : s.split("[,\\-\\s]+")) {
				if (!p.isEmpty()) {
					out.add(p);
				}
			}
		}
		return out;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
