/*
 * Keeps two sets of OAuth credentials in one private SharedPreferences file: a Sina AccessToken
 * under s_ keys and a QQ OAuth under q_ keys. Each save method writes its pair, plus an expiry for
 * Sina, and returns the result of a synchronous commit. Saving null writes empty strings and 0,
 * which the matching get method then reads back as no credential and answers with null.
 */
package com.fenrora.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.weibo.beans.OAuth;
import com.weibo.net.AccessToken;

/**
 * @class SNSAccountHelper
 * @brief 保存新浪微博及QQ微博的Token
 */
public class SNSAccountHelper {

	//账户信息保存文件
	private static final String SNS_PREFERENCES = "s_preferences";
	
	public static AccessToken getSinaAccessToken(Context context) {
		AccessToken accessToken = null;
		SharedPreferences prefs = context.getSharedPreferences("s_preferences", Context.MODE_PRIVATE);
		String token = prefs.getString("s_token", "");
		String secret = prefs.getString("s_secret", "");
		long expires=prefs.getLong("s_expires", 0);
		// Both values must be non-empty, so a cleared or never-saved entry gives null; the expiry
		// alone defaults to 0 when absent and is copied only once a token exists.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			accessToken = new AccessToken(token, secret);
			accessToken.setExpiresIn(expires);
		}
		return accessToken;
	}
	
	public static boolean saveSinaAccessToken(Context context, AccessToken accessToken) {
		SharedPreferences.Editor editor = context.getSharedPreferences("s_preferences", Context.MODE_PRIVATE).edit();
		if (accessToken == null) {
			editor.putString("s_token", "");
			editor.putString("s_secret", "");
			editor.putLong("s_expires", 0);
		} else {
			editor.putString("s_token", accessToken.getToken());
			editor.putString("s_secret", accessToken.getSecret());
			editor.putLong("s_expires", accessToken.getExpiresIn());
		}
		return editor.commit();
	}
	
	/**
	 * Fills the caller's OAuth in place and returns that same object, or returns null when either
	 * stored value is empty, leaving the argument unchanged.
	 */
	public static OAuth getQQAccessToken(Context context, OAuth oAuth){
		SharedPreferences prefs = context.getSharedPreferences("s_preferences", Context.MODE_PRIVATE);
		String token = prefs.getString("q_token", "");
		String secret = prefs.getString("q_secret", "");
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			oAuth.setOauth_token(token);
			oAuth.setOauth_token_secret(secret);
		} else 
			oAuth = null;
		return oAuth;
	}
	
	/**
	 * Unlike the Sina pair, no expiry is stored here.
	 */
	public static boolean saveQQAccessToken(Context context, OAuth oAuth) {
		SharedPreferences.Editor editor = context.getSharedPreferences("s_preferences", Context.MODE_PRIVATE).edit();
		if (oAuth == null) {
			editor.putString("q_token", "");
			editor.putString("q_secret", "");
		} else {
			editor.putString("q_token", oAuth.getOauth_token());
			editor.putString("q_secret", oAuth.getOauth_token_secret());
		}
		return editor.commit();
	}
}
