/*
 * Stand-in for the Weibo SDK's WeiboAuth (the OAuth sign-in page); only the members the app calls, plus test hooks.
 * 不显示授权页：直接为替身帐号向 <weibo.api.url>/oauth2/access_token 要一个token，在主线程回调结果。
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAuth {

	private static String account = "weibo_user";
	private static String nextOutcome = null;

	private String mAppKey;
	private String mRedirectUrl;
	private String mScope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		mAppKey = appKey;
		mRedirectUrl = redirectUrl;
		mScope = scope;
	}

	/**
	 * 测试钩子：授权用的替身帐号名
	 */
	public static void setAccount(String username) {
		account = username;
	}

	/**
	 * 测试钩子：下一次授权的结果，"cancel"、"fail"、"invalid"，null为正常；用过一次后回到正常
	 */
	public static void setNextOutcome(String outcome) {
		nextOutcome = outcome;
	}

	public void anthorize(final WeiboAuthListener listener) {
		final String outcome = nextOutcome;
		nextOutcome = null;
		if ("cancel".equals(outcome)) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
		} else if ("fail".equals(outcome)) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onWeiboException(new WeiboException("授权失败"));
				}
			});
		} else if ("invalid".equals(outcome)) {
			// 没有有效token，只带回code
			final Bundle values = new Bundle();
			values.putString("code", "21330");
			post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(values);
				}
			});
		} else {
			final String username = account;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Bundle values = requestToken(username);
						post(new Runnable() {
							@Override
							public void run() {
								listener.onComplete(values);
							}
						});
					} catch (final IOException | JSONException e) {
						post(new Runnable() {
							@Override
							public void run() {
								listener.onWeiboException(new WeiboException(e.getMessage()));
							}
						});
					}
				}
			}).start();
		}
	}

	private Bundle requestToken(String username) throws IOException, JSONException {
		String base = System.getProperty("weibo.api.url", "https://api.weibo.com");
		String form = "client_id=" + URLEncoder.encode(mAppKey, "UTF-8")
				+ "&redirect_uri=" + URLEncoder.encode(mRedirectUrl, "UTF-8")
				+ "&username=" + URLEncoder.encode(username, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/oauth2/access_token").openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("授权失败: HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while ((len = in.read(b)) != -1) {
				body.write(b, 0, len);
			}
			in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			Bundle values = new Bundle();
			values.putString("access_token", json.getString("access_token"));
			values.putString("uid", json.getString("uid"));
			values.putString("expires_in", json.getString("expires_in"));
			return values;
		} finally {
			conn.disconnect();
		}
	}

	// 和授权页一样，结果在主线程上回调
	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
