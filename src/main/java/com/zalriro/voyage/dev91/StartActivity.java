/*
 * Starts the platform SDK when the activity is created and moves on to LoginActivity only after
 * the init callback reports success. Like the splash screen, it keeps that hand-off from happening
 * while stopped: onStop sets a flag, and onResume replays enterLogin.
 */
package com.zalriro.voyage.dev91;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalriro.service.MainHandler;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.entry.NdAppInfo;

public class StartActivity extends Activity {

	/**
	 * Per-instance flag, unlike SplashActivity's static one.
	 */
	private boolean runInBackground = false;
	private MainHandler mainHandler;
	private OnInitCompleteListener mOnInitCompleteListener;
	// 是否初始化91SDK成功标志
	private boolean init91Success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ---91---初始化91SDK----
		mainHandler = new MainHandler(StartActivity.this);
		init91SDK();
	}

	public void showText(final String message) {
		// 切换到主线程显示提示
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(StartActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void init91SDK() {
		// ---91---初始化91SDK
		mOnInitCompleteListener = new OnInitCompleteListener() {

			@Override
			protected void onComplete(int code) {
				// Code 0 unlocks login; code 1 only shows a toast and stays on this screen; other
				// codes are ignored.
				switch (code) {
				case 0: // 初始化接口调用成功
					// 初始化成功后才可进入登录界面
					init91Success = true;
					enterLogin();
					break;
				case 1:
					showText("强制退出");
					break;
				}
			}
		};
		NdAppInfo appInfo = new NdAppInfo();
		appInfo.setAppId(0);// AppId为您的游戏ID
		appInfo.setAppKey("YOUR_APP_KEY");// 此为您在91悠悠的游戏AppKey
		appInfo.setNdVersionCheckStatus(1);
		appInfo.setCtx(StartActivity.this);
		NdCommplatform.getInstance().ndSetScreenOrientation(1);
		NdCommplatform.getInstance().ndInit(StartActivity.this,
				appInfo, mOnInitCompleteListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mOnInitCompleteListener) {
			// Releases the init listener when the activity is torn down.
			mOnInitCompleteListener.destroy();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		runInBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (runInBackground) {
			runInBackground = false;
			if (init91Success) {
				enterLogin();
			}
		}
	}

	public void enterLogin() {
		// Both conditions must hold: if init succeeds while stopped, this call does nothing and
		// onResume later navigates.
		if (!runInBackground && init91Success) {
			Intent intent = new Intent();
			intent.setClass(StartActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

}
