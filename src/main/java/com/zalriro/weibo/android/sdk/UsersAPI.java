/*
 * Fetches a Weibo user's profile by id with a GET, through WeiboAPI's threaded request.
 */
package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户接口
 */
public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 根据用户ID获取用户信息（users/show）
	 */
	public void show(long uid, RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The id is sent as a decimal string; as a GET, both params end up in the query string.
		params.put("uid", String.valueOf(uid));
		params.put("access_token", mAccessToken.getToken());
		request("/2/users/show.json", HTTPMETHOD_GET, params, null, listener);
	}
}
