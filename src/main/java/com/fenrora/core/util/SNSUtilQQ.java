/*
 * Wraps the Tencent Weibo OAuth flow and status posting, and reports outcomes to the caller's
 * Handler as message codes: 0 for login success, 2 for login failure, 5 with the authorization
 * address in obj, 1 for share success and 3 for share failure. loginQQ shows a web dialog and
 * fetches a request token on a new thread. The dialog's callback then trades the verifier for an
 * access token, which is stored through SNSAccountHelper and read back by isLogin.
 */
package com.fenrora.core.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.fenrora.data.SNSAccountHelper;
import com.fenrora.view.WebViewDialog;
import com.fenrora.view.WebViewDialogListener;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SNSUtilQQ
{
	public static final String URL_SHARE_ACTIVITY_CALLBACK	= "anyview://ShareText?from=tencent";
	public static final String URL_SETUP_ACTIVITY_CALLBACK	= "anyview://SetupActivity?from=tencent";

	public OAuth oauth	= null;
	public OAuthClient auth = null;
	public WebViewDialog qqDialog = null;
	public static final String QQ_KEY = "YOUR_QQ_APP_KEY";
	public static final String QQ_SECRET_KEY = "YOUR_QQ_APP_SECRET";
	
	private Activity activity;
	
	private Handler mHandler;
	
	public SNSUtilQQ(Activity activity,Handler handler,boolean isSetUp){
		this.activity = activity;
		
		this.mHandler = handler;
		
		// Both callback addresses use the custom scheme that the dialog listener intercepts;
		// isSetUp only picks which one is used.
		if (isSetUp) {
			oauth = new OAuth(QQ_KEY, QQ_SECRET_KEY, URL_SETUP_ACTIVITY_CALLBACK);
		} else {
			oauth = new OAuth(QQ_KEY, QQ_SECRET_KEY, URL_SHARE_ACTIVITY_CALLBACK);
		}
		auth = new OAuthClient();
	}
	
	/**
	 * 判断是否以填充过QQ授权信息
	 */
	public boolean isLogin() {
    	return SNSAccountHelper.getQQAccessToken(activity, oauth) != null;
    }
	
	public void logoutQQ(){
		SNSAccountHelper.saveQQAccessToken(activity, null);
	}
	
	public void shareText(String inputContent){
		T_API tapi = new T_API();
		try {
			// The post runs on the calling thread; a reply without a ret field counts as failure
			// through the -1 default.
			String response = tapi.add(oauth, "json",inputContent, null, "", "");
			JSONTokener jsonParser = new JSONTokener(response);
			JSONObject shuoshuoList = new JSONObject(jsonParser);
			int ret = shuoshuoList.optInt("ret", -1);
			if(0 == ret){
				mHandler.sendEmptyMessage(1);
			}else{
				mHandler.sendEmptyMessage(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * 登录腾讯微博
	 */
	public void loginQQ() {
		qqDialog = new WebViewDialog(activity, new WebViewDialogListener() {
			
			public void onPageFinished(String url) {
			}
			
			public int onPageBegin(String url) {
				// Callback addresses carry from, oauth_verifier and oauth_token; only from=tencent
				// triggers the token exchange.
				if (url.startsWith("anyview://")) {
					Uri uri = Uri.parse(url);

					String from = uri.getQueryParameter("from");
					String verifier = uri.getQueryParameter("oauth_verifier");
					String token = uri.getQueryParameter("oauth_token");
					
					if ("tencent".equals(from)) {
						oauth.setOauth_verifier(verifier);
						oauth.setOauth_token(token);
						try {
							// oauth holds the request token fetched on loginQQ's thread, so this
							// exchange only works after that request has finished.
							oauth = auth.accessToken(oauth);
							SNSAccountHelper.saveQQAccessToken(activity, oauth);
							mHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(2);
						}
					} 
					
					// Returns 1 for any callback-scheme address, whether it was handled or not,
					// and 2 for all others.
					return 1;
				}
				return 2;
			}
			
			public void onPageCanceled() {
			}
			
			public void onReceivedError(int errorCode, String description,
					String failingUrl) {
			}
			public boolean onPageStart(String url) {
				return false;
			}
		});
		qqDialog.show();
		// 获取授权URL
		new Thread() {
			public void run() {
				try {
					// The result is stored back in oauth, and its token then goes into the
					// authorization address.
					oauth = auth.requestToken(oauth);
					
					String oauth_token = oauth.getOauth_token();
					String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token;

					Message msg = Message.obtain();
					msg.what = 5;
					msg.obj = url;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	
}
