// Stand-in for the Tencent Weibo SDK (host sign-in/share service): the OAuth key pair of a sign-in.
package com.tencent.weibo.beans;

public class OAuth {
	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;
	private String oauthToken;
	private String oauthTokenSecret;
	private String oauthVerifier;

	public OAuth(String consumerKey, String consumerSecret, String callbackUrl) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
	}

	public String getOauth_token() {
		return oauthToken;
	}

	public void setOauth_token(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauth_token_secret() {
		return oauthTokenSecret;
	}

	public void setOauth_token_secret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}

	public void setOauth_verifier(String oauthVerifier) {
		this.oauthVerifier = oauthVerifier;
	}
}
