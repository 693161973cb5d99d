package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * WeiboException that also carries an HTTP status code, set once at construction and read through
 * getStatusCode.
 */
public class WeiboHttpException extends WeiboException {

	private static final long serialVersionUID = 1L;

	private final int mStatusCode;

	public WeiboHttpException(String message, int statusCode) {
		super(message);
		this.mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

}
