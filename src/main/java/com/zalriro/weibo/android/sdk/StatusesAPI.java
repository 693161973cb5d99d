/*
 * Posts a Weibo status with an image through WeiboAPI; the location is optional.
 */
package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 微博接口
 */
public class StatusesAPI extends WeiboAPI {

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 发布一条带图片的微博（statuses/upload），lat、lon为null时不发位置
	 */
	public void upload(String status, String imagePath, String lat, String lon, RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_token", mAccessToken.getToken());
		params.put("status", status);
		if (lat != null) {
			params.put("lat", lat);
		}
		if (lon != null) {
			// The longitude goes out under the key "long".
			params.put("long", lon);
		}
		// A non-null imagePath makes WeiboAPI send multipart data, with the file as the "pic"
		// part.
		request("/2/statuses/upload.json", HTTPMETHOD_POST, params, imagePath, listener);
	}
}
