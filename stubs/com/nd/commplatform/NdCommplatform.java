/*
 * Stand-in for the 91 platform SDK's NdCommplatform (sign-in and payment service); only the members the app calls, plus test hooks.
 * 测试钩子（reset、setNextLoginCode、setPayResult、getSwitchAccountListener），应用本身不调用这些钩子。
 */
package com.nd.commplatform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;

import java.util.UUID;

public class NdCommplatform {

	// 替身帐号的uin
	public static final String STAND_IN_UIN = "91001";

	// 支付未完成（默认的支付结果）
	public static final int PAY_UNPAID = -18003;

	private static NdCommplatform instance;

	private String loginUin;
	private String sessionId;
	private int nextLoginCode = 0;
	private int payResult = PAY_UNPAID;
	private NdMiscCallbackListener.OnSwitchAccountListener switchAccountListener;

	public static synchronized NdCommplatform getInstance() {
		if (instance == null) {
			instance = new NdCommplatform();
		}
		return instance;
	}

	/**
	 * 测试钩子：换一个新实例（未登录，默认结果）
	 */
	public static synchronized void reset() {
		instance = new NdCommplatform();
	}

	/**
	 * 测试钩子：下一次ndLogin报告的结果码（默认0，用过一次后回到0）
	 */
	public void setNextLoginCode(int code) {
		nextLoginCode = code;
	}

	/**
	 * 测试钩子：ndUniPayAsyn之后报告的支付结果（默认-18003，未支付）
	 */
	public void setPayResult(int code) {
		payResult = code;
	}

	/**
	 * 测试钩子：应用设置的切换帐号监听
	 */
	public NdMiscCallbackListener.OnSwitchAccountListener getSwitchAccountListener() {
		return switchAccountListener;
	}

	public void ndSetScreenOrientation(int orientation) {
		// 替身不显示界面，方向无用
	}

	public void ndInit(Context ctx, NdAppInfo appInfo, final OnInitCompleteListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(0);
			}
		});
	}

	public void ndLogin(Context ctx, final NdMiscCallbackListener.OnLoginProcessListener listener) {
		final int code = nextLoginCode;
		nextLoginCode = 0;
		post(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					loginUin = STAND_IN_UIN;
					sessionId = UUID.randomUUID().toString().replace("-", "");
				}
				listener.finishLoginProcess(code);
			}
		});
	}

	public String getLoginUin() {
		return loginUin;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isLogined() {
		return loginUin != null;
	}

	public void ndLogout(int flag, Context ctx) {
		loginUin = null;
		sessionId = null;
	}

	public void setRestartWhenSwitchAccount(boolean restart) {
		// 替身不重启应用
	}

	public void setOnSwitchAccountListener(NdMiscCallbackListener.OnSwitchAccountListener listener) {
		switchAccountListener = listener;
	}

	public void ndPause(NdPageCallbackListener.OnPauseCompleteListener listener) {
		listener.onComplete();
	}

	public void ndExit(NdPageCallbackListener.OnExitCompleteListener listener) {
		listener.onComplete();
	}

	/**
	 * 接受订单（返回0），之后报告支付结果
	 */
	public int ndUniPayAsyn(NdBuyInfo buyInfo, Context ctx, final NdMiscCallbackListener.OnPayProcessListener listener) {
		final int code = payResult;
		post(new Runnable() {
			@Override
			public void run() {
				listener.finishPayProcess(code);
			}
		});
		return 0;
	}

	// 和显示自己界面的SDK一样，结果在主线程上回调
	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
