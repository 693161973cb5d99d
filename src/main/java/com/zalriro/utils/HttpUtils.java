/*
 * Blocking HTTP helpers that return the response body as a UTF-8 string, or null on any failure.
 * doGet and doPost both go through request. request writes a form body only when it is given one,
 * and readBody accepts nothing but a 200 status.
 */
package com.zalriro.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP请求
 */
public class HttpUtils {

	/**
	 * Milliseconds, applied to both the connect and read phases.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET请求，返回内容，失败时返回null
	 */
	public static String doGet(String url) {
		// A null form makes request send a plain GET.
		return request(url, null);
	}

	/**
	 * POST表单，返回内容，失败时返回null
	 */
	public static String doPost(List<NameValuePair> params, String url) {
		try {
			StringBuilder form = new StringBuilder();
			// Builds "a=1&b=x+y" style form data; a separator is added before every pair except
			// the first.
			for (NameValuePair param : params) {
				if (form.length() > 0) {
					form.append("&");
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8"));
				form.append("=");
				form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			return request(url, form.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// form为null时GET，否则POST表单
	private static String request(String url, byte[] form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// The method, output flag and content type must be set before getOutputStream opens
			// the connection.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs after readBody, so the body has been fully read before the connection is
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 读取返回内容（UTF-8），状态码不是200时返回null
	private static String readBody(HttpURLConnection conn) throws Exception {
		// A non-200 status returns the same null as a network failure, so callers cannot tell the
		// two apart.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return FileUtils.readAll(conn.getInputStream()).toString("UTF-8");
	}
}
