// Stand-in for the bookstore SDK's HTTP failure: the cause and an HTTP code (0 when no answer came).
package com.iss.httpclient.core;

public class HttpRequestException extends RuntimeException {
	private final int code;

	public HttpRequestException(Exception cause, int code) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
