// Stand-in for the bookstore SDK's header-based HTTP client: hands the POST on to the platform's HttpURLConnection.
package com.iss.httpclient;

import com.iss.httpclient.core.HttpRequestException;
import com.iss.httpclient.core.g;
import com.iss.httpclient.core.i;
import com.iss.httpclient.core.n;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class a {

	/** A new, empty header collection for one request. */
	public i a() {
		return new i();
	}

	/** POSTs to url with the given headers; the answer's body and headers, or HttpRequestException. */
	public g a(String url, i headers) throws HttpRequestException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			for (n h : headers) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			conn.setDoOutput(true);
			conn.getOutputStream().close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpRequestException(new Exception("HTTP " + code), code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int r; (r = in.read(buf)) > 0; ) {
					body.write(buf, 0, r);
				}
			}
			Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					map.put(e.getKey(), e.getValue());
				}
			}
			return new g(body.toByteArray(), map);
		} catch (HttpRequestException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpRequestException(e, 0);
		}
	}
}
