/*
 * Share-channel screen whose buttons are routed through startShare. The Sina button goes to
 * ShareActivity through startActivityForResult if a stored token is logged in. Otherwise it runs
 * Weibo OAuth, and AuthListener stores a valid token and then continues to ShareActivity. The
 * destroy button logs out through LogoutAPI and clears the stored token only when the server
 * confirms. onActivityResult reads the result codes that ShareActivity returns. Toasts go through
 * showText, which posts them to MainHandler so SDK callbacks can call it.
 */
package com.zalriro.voyage.dev91;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalriro.service.MainHandler;
import com.zalriro.utils.AppUtils;
import com.zalriro.weibo.android.sdk.AccessTokenKeeper;
import com.zalriro.weibo.android.sdk.LogoutAPI;
import com.zalriro.weibo.android.sdk.RequestListener;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends Activity {

	/**
	 * Used as the request code for ShareActivity. It is also compared against the result code,
	 * because ShareActivity returns 1 after a share attempt.
	 */
	private static int REQUEST_CODE = 1;

	/**
	 * Matches ShareActivity's AUTHORIZE_FAILURE_CODE (4), which it returns when the user's profile
	 * cannot be fetched.
	 */
	private static int AUTHORIZE_FAILURE_CODE = 4;

	/**
	 * The result this screen hands back to its own caller whenever it closes after sharing or
	 * cancelling.
	 */
	private static int RETURN_MAIN_CODE = 10;

	private ImageButton sina_destory;

	private Oauth2AccessToken mAccessToken;

	private WeiboAuth mWeiboAuth;

	private MainHandler mainHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		this.sina_destory = (ImageButton) super.findViewById(R.id.sinaDestory);
		this.mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html", null);

		this.mainHandler = new MainHandler(this);
	}

	public void startShare(View view) {
		if (view.getId() == R.id.sina) {
			shareToSina();
		} else if (view.getId() == R.id.sinaDestory) {
			destorySina();
		} else if (view.getId() == R.id.cancelShare) {
			setResult(ChannelActivity.RETURN_MAIN_CODE);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both branches enable the button; only the background differs: destory when logged in,
		// destory_over when not.
		if (AccessTokenKeeper.isLogin(ChannelActivity.this)) {
			sina_destory.setEnabled(true);
			sina_destory.setBackgroundResource(R.drawable.destory);

		} else {
			sina_destory.setEnabled(true);
			sina_destory.setBackgroundResource(R.drawable.destory_over);
		}
	}

	private void destorySina() {
		mAccessToken = AccessTokenKeeper.readAccessToken(ChannelActivity.this);
		// Logout is attempted only with a stored, still-valid token; otherwise the user is asked
		// to log in first.
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			LogoutAPI logoutAPI = new LogoutAPI(mAccessToken);
			logoutAPI.logout(new RequestListener() {

				@Override
				public void onIOException(IOException e) {
					// All three failure callbacks only log, so the stored token is kept.
					Log.i("destory success", "destory failed");
				}

				@Override
				public void onError(WeiboException e) {
					Log.i("destory success", "destory failed");
				}

				@Override
				public void onComplete4binary(ByteArrayOutputStream responseOS) {
					Log.i("destory success", "destory failed");
				}

				@Override
				public void onComplete(String response) {
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							String jsonResult = json.getString("result");
							// Only a "result" of "true", in any letter case, clears the token. Any
							// other value leaves it, and so does a missing key, because getString
							// throws JSONException.
							if ("true".equalsIgnoreCase(jsonResult)) {
								AccessTokenKeeper
										.clear(ChannelActivity.this);
								mAccessToken = null;
								sina_destory
										.setBackgroundResource(R.drawable.destory_over);
								showText(getString(R.string.str_destory_sina_success));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			showText(getString(R.string.str_login_first));
		}
	}

	// 分享内容
	private void shareToSina() {
		if (AccessTokenKeeper.isLogin(ChannelActivity.this)) {
			shareSinaStart();
		} else {
			mWeiboAuth.anthorize(new AuthListener());
		}
	}

	private void shareSinaStart() {
		// A null path means no screenshot was saved, so the screen returns RETURN_MAIN_CODE and
		// closes instead of opening the editor.
		String filePath = AppUtils.getString(this, "filePath");
		if (filePath == null) {
			showText(getString(R.string.screen_shot_not_exist));
			this.setResult(RETURN_MAIN_CODE);
			finish();
		} else {
			// Tells ShareActivity which channel to use; ShareActivity only loads the profile and
			// uploads when this is "sina".
			AppUtils.putString(this, "share_name", "sina");
			Intent intent = new Intent();
			intent.setClass(ChannelActivity.this, ShareActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 means ShareActivity finished a share attempt, so this screen closes too. A
		// result of 4 means the profile lookup failed, so authorization runs again. Any other
		// result, such as 2 from ShareActivity's back button, leaves this screen open.
		if (resultCode == ChannelActivity.REQUEST_CODE) {
			setResult(RETURN_MAIN_CODE);
			finish();
		} else if (resultCode == ChannelActivity.AUTHORIZE_FAILURE_CODE) {
			mWeiboAuth.anthorize(new AuthListener());
		}
	}

	public void showText(final String msg) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ChannelActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	class AuthListener implements WeiboAuthListener {
		// 授权完成
		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved before shareSinaStart so that ShareActivity can read it
			// through AccessTokenKeeper.
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper
						.writeAccessToken(ChannelActivity.this, mAccessToken);
				shareSinaStart();
				sina_destory.setEnabled(true);
				sina_destory.setBackgroundResource(R.drawable.destory);
			} else {
				String code = values.getString("code");
				String message = getString(R.string.str_weibosdk_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					// The authorization code, if the SDK returned one, is appended to the failure
					// toast.
					message = message + "\nObtained the code: " + code;
				}
				showText(message);
			}
		}

		// 取消登录
		@Override
		public void onCancel() {
			showText(getString(R.string.str_weibosdk_toast_auth_canceled));
		}

		// 登录报错
		@Override
		public void onWeiboException(WeiboException e) {
			showText(e.getMessage());
		}
	}
}
