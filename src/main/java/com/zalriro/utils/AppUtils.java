/*
 * Wraps the app's shared SharedPreferences file behind static string get, put and remove calls,
 * and builds the client query string that is appended to game page URLs. The preference methods
 * are static, while the URL helpers are instance methods reached through the lazily created
 * getInstance.
 */
package com.zalriro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 应用数据存取与客户端参数
 */
public class AppUtils {

	// 所有界面共用的存储文件（SplashActivity自己的标记在"voyage"里）
	private static final String PREFS_NAME = "app_data";

	private static AppUtils instance;

	public static AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
		}
		return instance;
	}

	/**
	 * 读取string，未设置过时返回null
	 */
	public static String getString(Context context, String key) {
		// Every call reopens the same private preferences file through getPreferences.
		return getPreferences(context).getString(key, null);
	}

	/**
	 * 写入string
	 */
	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * 删除string
	 */
	public static void removeString(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 给游戏页面地址加上客户端参数
	 */
	public String buildExtraParams(Context context, String url) {
		if (url.indexOf("?") >= 0) {
			return url + "&" + getMobileParams(context);
		}
		return url + "?" + getMobileParams(context);
	}

	/**
	 * 客户端参数（给页面用）
	 */
	public String getMobileParams(Context context) {
		// Only the device-dependent values go through encode; the fixed pairs are already
		// URL-safe.
		return "source=91"
				+ "&lang=zh_CN"
				+ "&version=" + encode(getVersionName(context))
				+ "&model=" + encode(Build.MODEL)
				+ "&os_version=" + encode(Build.VERSION.RELEASE);
	}

	private String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An empty name yields "version=" in the query string.
			return "";
		}
	}

	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the raw value when UTF-8 encoding cannot be done.
			return value;
		}
	}
}
