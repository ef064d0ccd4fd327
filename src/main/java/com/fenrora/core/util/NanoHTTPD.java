package com.fenrora.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A small HTTP server with the classic serve(uri, method, header, parms, files) API: the
 * request is parsed by the served fi.iki.elonen.NanoHTTPD. parms holds the query and form
 * fields (for a file field, the file's name), files the temporary file of each uploaded field.
 * By default files are served from the root folder.
 */
public class NanoHTTPD {

	public static final String HTTP_OK = "200 OK", HTTP_FORBIDDEN = "403 Forbidden",
			HTTP_NOTFOUND = "404 Not Found", HTTP_INTERNALERROR = "500 Internal Server Error";

	public static final String MIME_PLAINTEXT = "text/plain", MIME_HTML = "text/html",
			MIME_DEFAULT_BINARY = "application/octet-stream";

	public class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this.status = status;
			this.mimeType = mimeType;
			try {
				this.data = new ByteArrayInputStream(txt.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	private final File rootDir;
	private final fi.iki.elonen.NanoHTTPD server;

	public NanoHTTPD(int port, File wwwroot) throws IOException {
		rootDir = wwwroot;
		server = new fi.iki.elonen.NanoHTTPD(port) {
			@Override
			public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
				Map<String, String> uploads = new HashMap<String, String>();
				Properties files = new Properties();
				Properties parms = new Properties();
				Properties header = new Properties();
				try {
					session.parseBody(uploads);
				} catch (Exception e) {
					return newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST,
							MIME_PLAINTEXT, String.valueOf(e.getMessage()));
				}
				files.putAll(uploads);
				for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
					if (!e.getValue().isEmpty()) {
						parms.put(e.getKey(), e.getValue().get(0));
					}
				}
				header.putAll(session.getHeaders());
				com.fenrora.core.util.NanoHTTPD.Response r = NanoHTTPD.this.serve(session.getUri(), session.getMethod().name(),
						header, parms, files);
				fi.iki.elonen.NanoHTTPD.Response out = newChunkedResponse(new Status(r.status),
						r.mimeType, r.data);
				for (String name : r.header.stringPropertyNames()) {
					out.addHeader(name, r.header.getProperty(name));
				}
				return out;
			}
		};
		server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	public Response serve(String uri, String method, Properties header, Properties parms,
			Properties files) {
		return serveFile(uri, header, rootDir, true);
	}

	public Response serveFile(String uri, Properties header, File homeDir,
			boolean allowDirectoryListing) {
		try {
			uri = URLDecoder.decode(uri, "UTF-8");
		} catch (Exception e) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: bad request.");
		}
		if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../")) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../");
		}
		File f = new File(homeDir, uri);
		if (f.isDirectory()) {
			File index = new File(f, "index.html");
			f = index.exists() ? index : new File(f, "index.htm");
		}
		if (!f.isFile()) {
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		}
		try {
			String name = f.getName().toLowerCase(Locale.US);
			String mime = MIME_DEFAULT_BINARY;
			if (name.endsWith(".html") || name.endsWith(".htm")) {
				mime = MIME_HTML;
			} else if (name.endsWith(".css")) {
				mime = "text/css";
			} else if (name.endsWith(".js")) {
				mime = "application/javascript";
			} else if (name.endsWith(".txt")) {
				mime = MIME_PLAINTEXT;
			} else if (name.endsWith(".png")) {
				mime = "image/png";
			}
			return new Response(HTTP_OK, mime, new FileInputStream(f));
		} catch (IOException e) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
		}
	}

	public void stop() {
		server.stop();
	}

	static class Status implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
		private final String text;

		Status(String text) {
			this.text = text;
		}

		@Override
		public String getDescription() {
			return text;
		}

		@Override
		public int getRequestStatus() {
			return Integer.parseInt(text.substring(0, 3));
		}
	}
}
