// Stand-in for the bookstore SDK's protocol header (such as Accept-Encoding).
package com.iss.httpclient.core;

public class k extends n {
	public k(String name, String value) {
		super(name, value);
	}
}
