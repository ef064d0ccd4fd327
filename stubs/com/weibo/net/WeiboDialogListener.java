// Stand-in for the Sina Weibo SDK (host sign-in/share service): the sign-in callback.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	public void onComplete(Bundle values);

	public void onError(Exception e);
}
