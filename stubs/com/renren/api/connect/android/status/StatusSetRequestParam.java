// Stand-in for the Renren connect SDK (host sign-in/share service): the text of a status to post.
package com.renren.api.connect.android.status;

public class StatusSetRequestParam {
	public StatusSetRequestParam(String status) {
	}
}
