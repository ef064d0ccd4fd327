/*
 * Passes each intent from onCreate or onNewIntent to the app's wxApi, which calls back onReq or
 * onResp. A request launches the app's entry activity. A response becomes a "code" extra on a
 * broadcast limited to this package, and the activity then finishes.
 */
package com.fenrora.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrora.AnyviewApp;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	
	private void handleIntent(Intent intent) {
		AnyviewApp.wxApi.handleIntent(intent, this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the latest delivered intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Intent intent = new Intent("com.fenrora.adisk.LoginActivity");
		intent.setPackage(getPackageName());
		// Only ERR_OK casts the response to SendAuth.Resp and sends its auth code. Denial, cancel
		// and any other code send fixed strings instead.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			intent.putExtra("code", "auth_denied");
			break;
		case BaseResp.ErrCode.ERR_OK://success
			intent.putExtra("code", ((SendAuth.Resp) baseResp).code);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL://cancel
			intent.putExtra("code", "user_cancel");
			break;
		default:
			intent.putExtra("code", "default_back");
			break;
		}
		sendBroadcast(intent);
		finish();
	}
	
}
