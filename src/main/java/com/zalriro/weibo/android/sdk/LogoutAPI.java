/*
 * Revokes the current Weibo token with a form POST to the revoke endpoint, through the threaded
 * request in WeiboAPI.
 */
package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 注销接口
 */
public class LogoutAPI extends WeiboAPI {

	public LogoutAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * 注销，收回access token（oauth2/revokeoauth2）
	 */
	public void logout(RequestListener listener) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_token", mAccessToken.getToken());
		// No picture path, so WeiboAPI sends a urlencoded form.
		request("/oauth2/revokeoauth2", HTTPMETHOD_POST, params, null, listener);
	}
}
