/*
 * Base class for the Weibo calls: each request runs on a new thread and builds a GET query, a
 * urlencoded form, or a multipart body with a picture. It reads the response and calls exactly one
 * RequestListener method. Subclasses only fill an ordered parameter map, using mAccessToken for
 * the token.
 */
package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.zalriro.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 微博接口的基类：带着access token，在新线程里发请求，通过RequestListener报告结果
 */
public abstract class WeiboAPI {

	protected static final String HTTPMETHOD_GET = "GET";
	protected static final String HTTPMETHOD_POST = "POST";

	/**
	 * Shared with subclasses, which read the token string from it for each call.
	 */
	protected Oauth2AccessToken mAccessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.mAccessToken = accessToken;
	}

	/**
	 * 接口地址，每次请求时读取设置 weibo.api.url
	 */
	protected String getBaseUrl() {
		// Read on every request, so changing the system property redirects later calls without
		// recreating the API object.
		return System.getProperty("weibo.api.url", "https://api.weibo.com");
	}

	/**
	 * 在新线程里发请求：GET把参数放在URL里，POST发表单；picPath不为null时发multipart，图片作为pic
	 * 200 -> onComplete(内容)，其他状态 -> onError(WeiboHttpException)，IO出错 -> onIOException
	 */
	protected void request(final String path, final String method, final Map<String, String> params,
			final String picPath, final RequestListener listener) {
		// Listener callbacks run on this worker thread, not the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					String url = getBaseUrl() + path;
					if (HTTPMETHOD_GET.equals(method)) {
						// Always adds "?", even when params is empty.
						url += "?" + encodeParams(params);
					}
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Set before getOutputStream, which fixes the request once it connects.
					conn.setRequestMethod(method);
					if (HTTPMETHOD_POST.equals(method)) {
						conn.setDoOutput(true);
						byte[] body;
						if (picPath == null) {
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							body = encodeParams(params).getBytes("UTF-8");
						} else {
							// The current time makes the boundary unlikely to appear inside the
							// body.
							String boundary = "----weibo" + System.currentTimeMillis();
							conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
							body = multipart(boundary, params, picPath);
						}
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					int status = conn.getResponseCode();
					// For 4xx and 5xx statuses the body comes from getErrorStream, which can be
					// null; a null stream becomes an empty string.
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					String response = in == null ? "" : FileUtils.readAll(in).toString("UTF-8");
					// Only status 200 counts as success; 201 or any redirect goes to onError with
					// the body and status.
					if (status == HttpURLConnection.HTTP_OK) {
						listener.onComplete(response);
					} else {
						listener.onError(new WeiboHttpException(response, status));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Order follows the map's iteration; subclasses pass LinkedHashMap, so insertion order is
	 * kept, and {a="1 2", b="x"} gives "a=1+2&b=x".
	 */
	private static String encodeParams(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Writes one part per param, then the "pic" file part, then the closing "--boundary--"; param
	 * values are written raw, not URL-encoded.
	 */
	private static byte[] multipart(String boundary, Map<String, String> params, String picPath) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
					+ entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		File pic = new File(picPath);
		body.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"pic\"; filename=\"" + pic.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(pic);
		// The whole file is read into memory before it is copied into the body.
		FileUtils.readAll(in).writeTo(body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}
}
