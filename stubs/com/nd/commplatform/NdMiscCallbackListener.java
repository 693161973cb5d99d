/*
 * Stand-in for the 91 platform SDK's NdMiscCallbackListener (login, switch-account, pay callbacks); only the members the app calls.
 */
package com.nd.commplatform;

public class NdMiscCallbackListener {

	public interface OnLoginProcessListener {
		void finishLoginProcess(int code);
	}

	public interface OnSwitchAccountListener {
		void onSwitchAccount(int code);
	}

	public interface OnPayProcessListener {
		void finishPayProcess(int code);
	}
}
