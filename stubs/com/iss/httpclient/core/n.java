// Stand-in for the bookstore SDK's request header (name, value).
package com.iss.httpclient.core;

public class n {
	private final String name;
	private final String value;

	public n(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
