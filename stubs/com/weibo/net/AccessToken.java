// Stand-in for the Sina Weibo SDK (host sign-in/share service): the stored sign-in token pair.
package com.weibo.net;

public class AccessToken {
	private final String token;
	private final String secret;
	private long expiresIn;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}
}
