// Stand-in for the bookstore SDK's HTTP answer: body bytes and headers.
package com.iss.httpclient.core;

import java.util.Map;

public class g {
	private final byte[] body;
	private final Map headers;

	public g(byte[] body, Map headers) {
		this.body = body;
		this.headers = headers;
	}

	/** The answer's headers, name to list of values. */
	public Map a() {
		return headers;
	}

	/** The answer's body. */
	public byte[] b() {
		return body;
	}
}
