// Stand-in for the Renren connect SDK (host sign-in/share service): requests of a session. No session can be had on this host, so every post is refused.
package com.renren.api.connect.android;

import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.status.StatusSetRequestParam;
import com.renren.api.connect.android.status.StatusSetResponseBean;

public class AsyncRenren {
	public AsyncRenren(Renren renren) {
	}

	public void publishStatus(StatusSetRequestParam param, AbstractRequestListener<StatusSetResponseBean> listener,
			boolean truncOption) {
		listener.onRenrenError(new RenrenError("no Renren session on this host"));
	}
}
