// Stand-in for the Tencent Weibo SDK (host sign-in/share service): posting a message. No session can be had on this host, so nothing is posted.
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class T_API {

	public String add(OAuth oauth, String format, String content, String clientip, String jing, String wei)
			throws Exception {
		throw new Exception("no Tencent Weibo session on this host");
	}
}
