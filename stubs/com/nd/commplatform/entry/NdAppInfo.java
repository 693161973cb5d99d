/*
 * Stand-in for the 91 platform SDK's NdAppInfo; only the members the app calls.
 */
package com.nd.commplatform.entry;

import android.content.Context;

public class NdAppInfo {

	private int appId;
	private String appKey;
	private int ndVersionCheckStatus;
	private Context ctx;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setNdVersionCheckStatus(int status) {
		this.ndVersionCheckStatus = status;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
}
