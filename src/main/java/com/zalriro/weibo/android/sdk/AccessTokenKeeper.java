/*
 * Stores a Weibo Oauth2AccessToken in its own private preferences file as three keys (token, uid,
 * expiry) and rebuilds it on read. isLogin and getUid read that same file.
 */
package com.zalriro.weibo.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 把微博的access token保存在SharedPreferences里
 */
public class AccessTokenKeeper {

	/**
	 * A separate file from the app data, so clear removes only these keys.
	 */
	private static final String PREFERENCES_NAME = "weibo_access_token";

	private static final String KEY_TOKEN = "token";
	private static final String KEY_UID = "uid";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	/**
	 * 保存token
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(KEY_TOKEN, token.getToken());
		editor.putString(KEY_UID, token.getUid());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// All three keys are written in one synchronous commit.
		editor.commit();
	}

	/**
	 * 读取保存的token，没有保存过时token为空
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = getPreferences(context);
		Oauth2AccessToken token = new Oauth2AccessToken();
		// Before any write, the token and uid are "" and the expiry is 0.
		token.setToken(pref.getString(KEY_TOKEN, ""));
		token.setUid(pref.getString(KEY_UID, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

	/**
	 * 清除保存的token
	 */
	public static void clear(Context context) {
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * 是否保存了有效的token
	 */
	public static boolean isLogin(Context context) {
		// The library's isSessionValid decides validity from the rebuilt token.
		return readAccessToken(context).isSessionValid();
	}

	public static String getUid(Context context) {
		// Reads the stored uid directly, without building a token; "" if none was saved.
		return getPreferences(context).getString(KEY_UID, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
