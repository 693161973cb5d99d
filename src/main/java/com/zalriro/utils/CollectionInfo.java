/*
 * Gathers device, screen and network facts from an Activity into an ordered list of name/value
 * pairs for a form post. Screen size comes from the activity's default display. The network type
 * comes from FileUtils checks made on that same activity.
 */
package com.zalriro.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 收集设备信息
 */
public class CollectionInfo {

	private Activity mActivity;

	public CollectionInfo(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * 设备信息（可继续添加参数）
	 */
	public List<NameValuePair> getInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		// Needs the activity's window manager, so the activity passed in must still be alive when
		// getInfo runs.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Insertion order is kept, so the fields go out in the order they are added here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("model", Build.MODEL));
		params.add(new BasicNameValuePair("brand", Build.BRAND));
		params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("sdk_int", String.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("screen_width", String.valueOf(dm.widthPixels)));
		params.add(new BasicNameValuePair("screen_height", String.valueOf(dm.heightPixels)));
		params.add(new BasicNameValuePair("channel", "91"));
		params.add(new BasicNameValuePair("network", getNetworkType()));
		return params;
	}

	// 网络类型：wifi、mobile，无网络时为none
	private String getNetworkType() {
		// The connectivity check comes first; any connected network that FileUtils does not report
		// as Wi-Fi is reported as "mobile".
		if (!FileUtils.isNetworkConnected(mActivity)) {
			return "none";
		}
		return FileUtils.isWifiEnvirment(mActivity) ? "wifi" : "mobile";
	}
}
