package com.fenrora.adisk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.fragments.RegisterFragment;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.data.BackupStore;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the program's server with account and password or with WeChat, and hosts
 * RegisterFragment for signing up. Started for result (request 10): RESULT_OK with "username"
 * once a session is stored in SynchroApi.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/** The action WXEntryActivity broadcasts the WeChat authorization code with. */
	public static final String ACTION_WECHAT_CODE = "com.fenrora.adisk.LoginActivity";

	static final String LOGIN_URL = SynchroApi.accountUrl + "login";
	static final String WECHAT_LOGIN_URL = SynchroApi.accountUrl + "login/wechat";

	EditText accountEdit;
	EditText passwordEdit;
	boolean requesting;

	private final BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			// WXEntryActivity sends a fixed marker instead of a code when the user refused or
			// cancelled.
			if (TextUtils.isEmpty(code) || "auth_denied".equals(code) || "user_cancel".equals(code)
					|| "default_back".equals(code)) {
				Toast.makeText(LoginActivity.this, R.string.login_wechat_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject request = new JSONObject();
			try {
				request.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendLogin(WECHAT_LOGIN_URL, request, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adisk_login);
		accountEdit = (EditText) findViewById(R.id.login_account);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		((Button) findViewById(R.id.login_button)).setOnClickListener(this);
		((Button) findViewById(R.id.login_register)).setOnClickListener(this);
		((Button) findViewById(R.id.login_wechat)).setOnClickListener(this);
		IntentFilter filter = new IntentFilter(ACTION_WECHAT_CODE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(wechatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(wechatReceiver, filter);
		}
		setViewColor();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(wechatReceiver);
		super.onDestroy();
	}

	@Override
	public void setViewColor() {
		ThemeManager.setBackgroundAppBg(findViewById(R.id.login_root));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_button) {
			login();
		} else if (id == R.id.login_register) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.login_container, new RegisterFragment())
					.addToBackStack(null).commit();
		} else if (id == R.id.login_wechat) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "login";
			if (AnyviewApp.wxApi == null || !AnyviewApp.wxApi.sendReq(req)) {
				Toast.makeText(this, R.string.login_wechat_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	void login() {
		final String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(this, R.string.login_account_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.login_password_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject request = new JSONObject();
		try {
			request.put("account", account);
			request.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendLogin(LOGIN_URL, request, account);
	}

	void sendLogin(String url, JSONObject request, final String account) {
		if (requesting) {
			return;
		}
		requesting = true;
		HttpHelper.postJson(this, url, request.toString(), new HttpHelper.SuccessCallback() {
			@Override
			public void onSuccess(String content) {
				requesting = false;
				if (!saveSession(content)) {
					Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("username", account != null ? account : SynchroApi.currentAccount);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}, new HttpHelper.FailureCallback() {
			@Override
			public void onFailure(int statusCode) {
				requesting = false;
			}
		});
	}

	/**
	 * Takes the reply {token, profile} of a login or signup into SynchroApi and account.db.
	 * Returns false when the reply holds no token or no user.
	 */
	static boolean saveSession(String content) {
		try {
			JSONObject response = new JSONObject(content);
			String token = response.optString("token");
			JSONObject profile = response.optJSONObject("profile");
			User user = User.parseUser(profile);
			if (TextUtils.isEmpty(token) || user == null) {
				return false;
			}
			SynchroApi.accessToken = token;
			SynchroApi.currentUser = user;
			SynchroApi.currentUserId = user.id;
			SynchroApi.currentAccount = user.account;
			BackupStore.saveAccount(profile.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
