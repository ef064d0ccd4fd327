/*
 * Saves and loads two sets of credentials in one private SharedPreferences file. An OAuth token
 * and secret go under the q_ keys; an AccessToken's token, secret and expiry go under the s_ keys.
 * Each save commits synchronously and returns whether the write succeeded. Saving null writes
 * empty strings (and a zero expiry), which the matching load treats as absent and answers with
 * null.
 */
package com.fenrora.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.weibo.beans.OAuth;
import com.weibo.net.AccessToken;

public class TokenStore {
	private static final String prefsName = "s_preferences";

	public static OAuth loadOAuth(Context context, OAuth oAuth) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String token = prefs.getString("q_token", "");
		String secret = prefs.getString("q_secret", "");
		// Both parts must be non-empty; a lone token or secret counts as none, and the passed
		// OAuth is left untouched.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			return null;
		} else {
			oAuth.setOauth_token(token);
			oAuth.setOauth_token_secret(secret);
		}
		// Returns the same object it was given, now filled in.
		return oAuth;
	}

	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String tokenValue = prefs.getString("s_token", "");
		String secret = prefs.getString("s_secret", "");
		// A missing expiry reads as 0; it is copied onto the token as stored, without any check.
		long expiresIn = prefs.getLong("s_expires", 0);
		
		if(TextUtils.isEmpty(tokenValue) || TextUtils.isEmpty(secret))
			return null;
		AccessToken token = new AccessToken(tokenValue, secret);
		token.setExpiresIn(expiresIn);
		return token;
	}

	public static boolean saveAccessToken(Context context, AccessToken token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE).edit();
		if(token == null) {
			editor.putString("s_token", "");
			editor.putString("s_secret", "");
			editor.putLong("s_expires", 0);
		} else {
			editor.putString("s_token", token.getToken());
			editor.putString("s_secret", token.getSecret());
			editor.putLong("s_expires", token.getExpiresIn());
		}
		// commit() writes synchronously and returns false if the write fails, unlike apply().
		return editor.commit();
	}

	public static boolean saveOAuth(Context context, OAuth oAuth) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE).edit();
		if(oAuth == null) {
			editor.putString("q_token", "");
			editor.putString("q_secret", "");
		} else {
			editor.putString("q_token", oAuth.getOauth_token());
			editor.putString("q_secret", oAuth.getOauth_token_secret());
		}
		return editor.commit();
	}
}
