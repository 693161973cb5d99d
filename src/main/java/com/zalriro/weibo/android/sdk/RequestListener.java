package com.zalriro.weibo.android.sdk;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Callbacks for one request: a text body, a binary body, an I/O failure, or a WeiboException
 * error.
 */
public interface RequestListener {
	
	public void onComplete(String response);
	
	public void onComplete4binary(ByteArrayOutputStream responseOS);
	
	public void onIOException(IOException e);
	
	public void onError(WeiboException e);
		
}
