/*
 * Handles messages on the looper of the thread that built it and turns them into MainActivity
 * calls. An order-creation reply is parsed as JSON and, on success, handed to payOrder. An SD-card
 * check either opens the share chooser or shows an error. The activity passed in must be a
 * MainActivity, because both handled branches cast to it.
 */
package com.zalriro.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalriro.voyage.dev91.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主线程消息监听事件
 */
public class MainHandler extends Handler {

	public static final String TAG = MainHandler.class.getSimpleName();
	
	public static final int WHAT_CREATE_ORDER = 100;
	public static final int WHAT_COMPLETE_PAY = 101;
	public static final int WHAT_SHARE_SUCCESS = 102;//91分享成功
	/**
	 * As arg1 of a WHAT_SCREEN message, the value WHAT_SHARE_SUCCESS (102) means the card is
	 * usable.
	 */
	public static final int WHAT_SCREEN = 103;//sd卡状态通知msg  102为可用
	public static final int WHAT_SHARE_ERROR = 104;//91分享失败
	private Activity mContext;

	public MainHandler(Activity ctx) {
		mContext = ctx;
		log(mContext.toString());
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == WHAT_CREATE_ORDER) {
			((MainActivity) mContext).hideProgressDialog();

			// The progress dialog is hidden before anything is checked, so it closes on failure
			// too. arg1 of 1 marks obj as the reply JSON string.
			if (msg.arg1 == 1) {
				String json = (String) msg.obj;
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject mJSONObject = new JSONObject(json);
						Log.i("json", "91 json=" + mJSONObject);
						// getString and getDouble throw JSONException on a missing key, which is
						// caught below, so any missing field skips payOrder.
						String status = mJSONObject.getString("status");
						if (!TextUtils.isEmpty(status)) {
							// Only the status "success" leads to payment; any other value is
							// silently ignored.
							if ("success".equals(status)) {
								String orderSerial = mJSONObject.getString("orderSn");
								String productCode = mJSONObject.getString("productId");
								String productDesc = mJSONObject.getString("subject");
								double totalPrice = mJSONObject.getDouble("totalPrice");
								((MainActivity) mContext).payOrder(orderSerial, productCode, productDesc, totalPrice);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}else if(msg.what == WHAT_SCREEN){
			if(msg.arg1 == WHAT_SHARE_SUCCESS){
				 ((MainActivity)mContext).startShareChoose();
			}else{
				((MainActivity)mContext).showText("sd卡不可用，请确保sd卡存在");
			}
		}
	}

	public void log(String msg) {
		Log.i(TAG, msg);
	}
}
