// Stand-in for the Tencent Weibo SDK (host sign-in/share service): its OAuth sign-in. The service can't be had on this host, so every sign-in is refused.
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.OAuth;

public class OAuthClient {

	public OAuth requestToken(OAuth oauth) throws Exception {
		throw new Exception("Tencent Weibo sign-in can't be had on this host");
	}

	public OAuth accessToken(OAuth oauth) throws Exception {
		throw new Exception("Tencent Weibo sign-in can't be had on this host");
	}
}
